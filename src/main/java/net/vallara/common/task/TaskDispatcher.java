/*
 * Queues tasks in batches and runs at most maxWork batches at once. A batch is a list of tasks
 * sharing one TaskGroup. submit tests the task with conflictsWith against each batch's head, first
 * in running batches, then in waiting ones; otherwise it opens a new waiting batch, which can be
 * moved to the front. dispatch moves whole batches from waitList to workList and starts their
 * tasks, and each finished task triggers a deferred dispatch.
 */
package net.vallara.common.task;

import java.util.ArrayList;
import java.util.List;

import com.tormerio.commons.utils.Logger;

public class TaskDispatcher {
    /**
     * Each inner list is one batch, and a batch is dropped once its last task is removed.
     */
    private List<List<Task>> waitList, workList;
    private int maxWork;
    private boolean paused;
    private boolean autoStart;
    private TaskTimer timer;

    public TaskDispatcher() {
        this(10);
    }

    public TaskDispatcher(int maxWork, boolean autoStart) {
        this.maxWork = maxWork;
        workList = new ArrayList<>(maxWork);
        waitList = new ArrayList<>();
        this.autoStart = autoStart;
    }

    public TaskDispatcher(int maxWork) {
        this(maxWork, true);
    }

    private boolean removeFrom(Task task, List<List<Task>> list) {
        List<Task> target = null;
        boolean found = false;
        for (List<Task> sublist : list) {
            if (sublist.contains(task)) {
                sublist.remove(task);
                target = sublist;
                found = true;
                break;
            }
        }
        // Dropping an empty batch frees its workList slot so dispatch can promote a waiting batch.
        if (found && target.isEmpty()) {
            list.remove(target);
        }
        return found;
    }

    // Adds the task to the first list whose head task accepts it; returns that list's index or -1.
    private int addToCompatible(Task task, List<List<Task>> list) {
        for(int i = 0; i < list.size(); ++i) {
            List<Task> tmp = list.get(i);
            if (!tmp.isEmpty()) {
                Task t = tmp.get(0);
                if (task.conflictsWith(t)) {
                    task.attach(t.getGroup());
                    tmp.add(task);
                    return i;
                }
            }
        }
        return -1;
    }

    private void autoStart() {
        if (autoStart)
            dispatch();
    }

    protected void dispatch() {
        if (paused) {
            return;
        }

        while(workList.size() < maxWork && waitList.size() > 0) {
            List<Task> taskGroup = waitList.get(0);
            waitList.remove(0);
            workList.add(taskGroup);
            for (Task task : new ArrayList<>(taskGroup)) {
                task.start();
                Logger.debug("TaskDispatcher", "Start task:" + task);
            }
        }
        Logger.debug("TaskDispatcher", "Wait List:" + waitList.size() + "  Work List:" + workList.size());
    }

    public void submit(Task task) {
        submit(task, false);
    }

    public void submit(Task task, boolean first) {
        if (task == null)
            return;

        task.dispatcher = this;
        int index;
        // A task that joins a running batch takes that group's state and is neither started nor
        // dispatched here.
        if ((index = addToCompatible(task, workList)) < 0) {
            if ((index = addToCompatible(task, waitList)) < 0) {
                index = waitList.size();
                List<Task> tmp = new ArrayList<>();
                tmp.add(task);
                waitList.add(tmp);
            }
            // Example: with three waiting batches and the task placed in a new one at index 3,
            // first moves it to index 0 so dispatch takes it next.
            if (first && index != 0) {
                List<Task> tmp;
                tmp = waitList.remove(index);
                waitList.add(0, tmp);
            }
            Logger.debug("TaskDispatcher", "Wait List:" + waitList.size() + "  Work List:" + workList.size());
            autoStart();
        }
    }

    public void onTaskFinished(Task task) {
        if (!removeFrom(task, workList)) {
            removeFrom(task, waitList);
        }

        if (workList.isEmpty() && waitList.isEmpty()) {
            Logger.debug("TaskDispatcher", "Task dispatcher becomes empty.");
        }

        // Dispatch is deferred to a later handler turn, and rescheduling replaces any pending run,
        // so several tasks finishing together trigger one dispatch.
        if (timer != null) {
            timer.cancel();
        }
        timer = new TaskTimer();
        timer.start(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }
}
