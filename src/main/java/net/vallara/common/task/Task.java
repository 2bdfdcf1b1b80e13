/*
 * A handle on work that its TaskGroup performs, so several tasks can share one execution and its
 * outcome. TaskDispatcher.submit sets the dispatcher, and start moves both the task and its group
 * out of INIT. The group later calls onSucceed or onFail, which set the final state, notify the
 * callback and release the task.
 */
package net.vallara.common.task;

import static net.vallara.common.task.TaskState.*;

import net.vallara.common.utils.ErrorInfo;

public abstract class Task {
    TaskDispatcher dispatcher;

    private TaskCallback callback;
    private TaskTimer timer;
    protected TaskGroup group;

    protected TaskState state = INIT;


    protected Task(TaskGroup group){
        super();
        this.group = group;
        this.group.addTask(this);
    }

    /**
     * The callback is cleared first so a later outcome cannot reach it. Removing the last task
     * from the group cancels the group.
     */
    private void release() {
        callback = null;
        group.removeTask(this);
        if (dispatcher != null)
            dispatcher.onTaskFinished(this);
        if (timer != null)
            timer.cancel();
    }

    // When true, this task joins the group of the given task instead of getting its own.
    public boolean conflictsWith(Task t) {
        return false;
    }

    /**
     * The task adopts the other group's current state, so a task joining a group that is already
     * RUNNING skips start, since start only acts in INIT.
     */
    void attach(TaskGroup group) {
        this.group.removeTask(this);
        this.group = group;
        this.state = this.group.getState();
        this.group.addTask(this);
    }

    public void cancel() {
        this.state = CANCELED;
        release();
    }

    public void start() {
        if (this.state == INIT) {
            this.state = RUNNING;
            group.start();
        }
    }

    protected TaskGroup getGroup() { return group; }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    protected void onFail(final ErrorInfo error){
        this.state = FAILED;
        if (this.callback != null) {
            this.callback.onFailure(error);
        }
        release();
    }

    protected void onSucceed() {
        this.state = SUCCESS;
        if (this.callback != null) {
            this.callback.onSuccess();
        }
        release();
    }

    protected void onProgress(float progress){

    }
}
