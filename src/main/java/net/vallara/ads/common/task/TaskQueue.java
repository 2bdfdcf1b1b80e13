/*
 * A first-in-first-out scheduler with a cap on concurrency. add() appends to the waiting list, and
 * dispatch() moves tasks from its head to the running list and starts each one until the cap is
 * reached. Slots are freed when an AdTask ends or is cancelled, because both paths call remove().
 * After destroy(), nothing is added or started again.
 */
package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs AdTasks in the order added, at most maxConcurrent at a time. size() counts the waiting and
 * running tasks; a task that has ended is no longer counted when its hooks run.
 */
public class TaskQueue {
    private final List<AdTask> waiting = new ArrayList<>();
    private final List<AdTask> running = new ArrayList<>();
    private int maxConcurrent;
    private boolean started;
    private boolean destroyed;

    /** A queue that starts tasks as soon as they are added. */
    public TaskQueue(int maxConcurrent) {
        this(maxConcurrent, true);
    }

    /** A queue that starts tasks on add() when autoStart is true, else from start() on. */
    public TaskQueue(int maxConcurrent, boolean autoStart) {
        this.maxConcurrent = maxConcurrent;
        this.started = autoStart;
    }

    /** Adds the task; it starts when a slot is free and the queue has started. */
    public void add(AdTask task) {
        if (destroyed) {
            return;
        }
        // The queue is set before dispatch() so that a task started here can free its slot when it
        // ends.
        task.setQueue(this);
        waiting.add(task);
        dispatch();
    }

    /** Starts running tasks. */
    public void start() {
        started = true;
        dispatch();
    }

    /** Waiting plus running tasks. */
    public int size() {
        return waiting.size() + running.size();
    }

    /** Cancels the tasks that have not started yet. */
    public void cancelPending() {
        // Iterates over a copy because each cancel() calls remove(), which edits the waiting list.
        for (AdTask task : new ArrayList<>(waiting)) {
            task.cancel();
        }
        waiting.clear();
    }

    /** Sets how many tasks may run at once. */
    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
        dispatch();
    }

    /** Cancels every task; the queue takes no more. */
    public void destroy() {
        destroyed = true;
        cancelPending();
        for (AdTask task : new ArrayList<>(running)) {
            task.cancel();
        }
        running.clear();
    }

    void remove(AdTask task) {
        waiting.remove(task);
        running.remove(task);
    }

    void dispatch() {
        // With maxConcurrent 2 and two tasks running, the loop stops. A cap of 0 or less starts
        // nothing until setMaxConcurrent() raises it.
        while (started && !destroyed && running.size() < maxConcurrent && !waiting.isEmpty()) {
            AdTask task = waiting.remove(0);
            running.add(task);
            task.start();
        }
    }
}
