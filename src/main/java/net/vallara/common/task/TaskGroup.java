/*
 * Holds the tasks that share one piece of work and runs execute once, on the first start.
 * Subclasses report the result through succeed or fail, which post the per-task callbacks through
 * a TaskTimer instead of calling them directly. The group cancels itself when its last task
 * leaves.
 */
package net.vallara.common.task;

import static net.vallara.common.task.TaskState.*;

import java.util.ArrayList;
import java.util.List;

import net.vallara.common.utils.ErrorInfo;

public abstract class TaskGroup {
    private final List<Task> tasks = new ArrayList<>();
    protected TaskState state = INIT;
    protected boolean finished = false;
    protected TaskTimer timer;

    protected abstract void execute();

    void addTask(Task task) {
        if (!tasks.contains(task))
            tasks.add(task);
    }

    void removeTask(Task task) {
        tasks.remove(task);
        if (tasks.isEmpty()) {
            cancel();
        }
    }

    protected final void start() {
        if (state == INIT) {
            state = RUNNING;
            execute();
        }
    }

    protected void cancel() {
        state = CANCELED;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected TaskState getState() {
        return state;
    }

    protected void succeed() {
        finished = true;
        state = SUCCESS;
        // The null check lets only the first outcome post callbacks. A later succeed or fail still
        // changes the state but delivers nothing.
        if (timer == null) {
            timer = new TaskTimer();

            timer.start(new Runnable() {
                @Override
                public void run() {
                    // The list is copied because each onSucceed releases its task, which removes
                    // it from tasks.
                    for (Task task : new ArrayList<>(tasks)) {
                        task.onSucceed();
                    }
                }
            });
        }
    }

    protected void fail(final ErrorInfo error) {
        state = FAILED;
        if (timer == null) {
            timer = new TaskTimer();

            timer.start(new Runnable() {
                @Override
                public void run() {
                    for (Task task : new ArrayList<>(tasks)) {
                        task.onFail(error);
                    }
                }
            });
        }
    }

    protected void dispatchProgress(float progress) {
        for (Task task : new ArrayList<>(tasks)) {
            task.onProgress(progress);
        }
    }
}
