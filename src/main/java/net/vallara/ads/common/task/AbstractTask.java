/*
 * The base of a small state machine for one piece of asynchronous work. start() moves INIT to
 * RUNNING; finish(), complete(), onLoadFailed() or onError() then move it to SUCCESS or FAILED,
 * and cancel() moves it to CANCELED. The final state is set at once, but the owning AdTask hears
 * of it only when the TaskTimer runs the posted callback. A cancel() in that gap stops the timer,
 * so the owner never hears the result.
 */
package net.vallara.ads.common.task;

import net.vallara.common.task.TaskState;
import net.vallara.common.task.TaskTimer;
import net.vallara.common.utils.ErrorInfo;

/**
 * A unit of work of the ads library. Its result (success or failure) is posted to the thread that
 * reported it and handed to the AdTask that wraps it; a cancelled task reports nothing.
 */
public abstract class AbstractTask {
    /** True once the work has ended, set before the result is delivered. */
    protected boolean finished;
    private TaskState state = TaskState.INIT;
    private AdTask owner;
    private TaskTimer resultTimer;

    /** Does the work; runs once, from start(). */
    protected abstract void onStart();

    /** Starts the work if it has not been started yet. */
    public void start() {
        if (state == TaskState.INIT) {
            state = TaskState.RUNNING;
            // The state changes before onStart() so that an onStart() which ends the task at once
            // still passes end()'s RUNNING check.
            onStart();
        }
    }

    /** Stops the task; a result not yet delivered is dropped. */
    public void cancel() {
        // Besides unstarted and running tasks, this also cancels a task that has ended but whose
        // result is still pending in resultTimer. After delivery (timer null) or after a cancel,
        // the call does nothing.
        if (state == TaskState.INIT || state == TaskState.RUNNING || resultTimer != null) {
            state = TaskState.CANCELED;
            if (resultTimer != null) {
                resultTimer.cancel();
                resultTimer = null;
            }
            onCancel();
        }
    }

    /** Hook for subclasses, called when the task is cancelled. */
    protected void onCancel() {
    }

    /** The task's state. */
    public TaskState getState() {
        return state;
    }

    /** Ends the task successfully. */
    protected void finish() {
        complete();
    }

    /** Ends the task successfully (same as finish()). */
    protected void complete() {
        end(TaskState.SUCCESS, null);
    }

    /** Ends the task with an error. */
    protected void onLoadFailed(ErrorInfo error) {
        end(TaskState.FAILED, error);
    }

    /** Ends the task with an error (same as onLoadFailed()). */
    protected void onError(ErrorInfo error) {
        onLoadFailed(error);
    }

    /** Reports progress (0..1) to the wrapping AdTask at once. */
    protected void onProgress(float progress) {
        if (owner != null && state == TaskState.RUNNING) {
            owner.onProgress(progress);
        }
    }

    void setOwner(AdTask owner) {
        this.owner = owner;
    }

    private void end(final TaskState result, final ErrorInfo error) {
        // Only the first ending counts; a second finish, an error after success, or any ending
        // after cancel is ignored.
        if (state != TaskState.RUNNING) {
            return;
        }
        finished = true;
        state = result;
        resultTimer = new TaskTimer();
        resultTimer.start(new Runnable() {
            @Override
            public void run() {
                // The timer is cleared first so that a cancel() from inside the owner's hooks
                // finds no pending result. Because the state is already final, that cancel() then
                // does nothing.
                resultTimer = null;
                if (owner != null) {
                    owner.taskEnded(result == TaskState.SUCCESS, error);
                }
            }
        });
    }
}
