/*
 * Runs a Runnable once after a delay on the Android Handler of the thread that calls start or
 * startDelayed. schedule also supports repeating at a fixed period.
 */
package net.vallara.common.task;

import android.os.Handler;

public class TaskTimer {
    private long period, delay;
    private boolean repeat, cancelled;
    private Handler handler;
    private Runnable task;

    private void schedule(int delay, int period, boolean repeat, Handler handler, final Runnable runnable) {
        this.period = period;
        this.delay = delay;
        this.repeat = repeat;
        this.handler = handler;
        cancelled = false;

        task = new Runnable() {
            @Override
            public void run() {
                // Checking cancelled and task here keeps a run that was posted before cancel from
                // doing anything.
                if (!cancelled && task != null) {
                    runnable.run();
                    if (TaskTimer.this.repeat)
                        TaskTimer.this.handler.postDelayed(task, TaskTimer.this.period);
                }
            }
        };
        this.handler.postDelayed(task, delay);
    }

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }

    public void start(Runnable runnable) {
        schedule(0, 0, false, new Handler(), runnable);
    }

    public void startDelayed(Runnable runnable, int delay) {
        schedule(delay, 0, false, new Handler(), runnable);
    }
}
