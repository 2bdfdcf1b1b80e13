/*
 * Links an AbstractTask to a TaskQueue. The constructor registers this object as the task's owner,
 * so the task's delayed result arrives in taskEnded(). taskEnded() frees the queue slot, runs
 * onSuccess() or onError(), and then lets the queue start the next waiting task.
 */
package net.vallara.ads.common.task;

import net.vallara.common.utils.ErrorInfo;

/**
 * Wraps an AbstractTask for a TaskQueue and turns its result into hooks. When a hook runs, the task
 * has already left its queue.
 */
public class AdTask {
    /** The wrapped task. */
    protected final AbstractTask task;
    private TaskQueue queue;

    /** Wraps the task; its results come to this object's hooks. */
    public AdTask(AbstractTask task) {
        this.task = task;
        // Without this the task's results and progress would reach no one.
        task.setOwner(this);
    }

    /** The wrapped task. */
    public AbstractTask getTask() {
        return task;
    }

    /** Starts the wrapped task. */
    public void start() {
        task.start();
    }

    /** Cancels the wrapped task and takes this task out of its queue; no result hook runs after. */
    public void cancel() {
        task.cancel();
        if (queue != null) {
            TaskQueue q = queue;
            // The reference is cleared before remove(), so later calls treat this task as already
            // out of the queue.
            queue = null;
            q.remove(this);
        }
        onCancel();
    }

    /** Called after cancel(). */
    protected void onCancel() {
    }

    /** Called when the wrapped task succeeded. */
    protected void onSuccess() {
    }

    /** Called when the wrapped task failed; passes the error on to onLoadFailed(). */
    protected void onError(ErrorInfo error) {
        onLoadFailed(error);
    }

    /** Called (through onError) when the wrapped task failed. */
    protected void onLoadFailed(ErrorInfo error) {
    }

    /** Called with the wrapped task's progress (0..1). */
    protected void onProgress(float progress) {
    }

    /** Whether this task does the same work as the other one. */
    public boolean isSameTask(AdTask other) {
        return false;
    }

    void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    void taskEnded(boolean success, ErrorInfo error) {
        TaskQueue q = queue;
        queue = null;
        if (q != null) {
            q.remove(this);
        }
        if (success) {
            onSuccess();
        } else {
            onError(error);
        }
        // Dispatch comes after the hooks, so any work the hooks add to the queue is waiting before
        // free slots are filled. The earlier removal makes this task's slot count as free.
        if (q != null) {
            q.dispatch();
        }
    }
}
