package com.tormerio.clean.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * timer whose task is posted to a handler and runs on the handler's thread
 */
@Deprecated
public class HandlerTimer {

    private Handler handler;
    private Timer timer;
    private long period;
    private long delay;
    private Runnable task;
    private boolean repeating;
    private boolean cancelled;

    private HandlerTimer(){}

    private static HandlerTimer create(long delay,long period, boolean repeating, Handler handler, Runnable task){
        HandlerTimer timer =  new HandlerTimer();
        timer.init(delay, period,repeating, handler, task);
        return timer;
    }

    /**
     * create a repeating task with a time period
     *
     * remember to cancel the task with method cancel() to avoid memory leak
     *
     * @param period unit of time is ms
     * @param runnable main thread task
     */
    public static HandlerTimer scheduleRepeating(long period, Runnable runnable, long delay) {
        // new Handler() binds to the calling thread's Looper, so the caller needs one and the task
        // runs there.
        return create(delay, period,true, new Handler(), runnable);
    }

    /**
     *
     * create a non-repeating task
     */
    public static HandlerTimer scheduleOnce(Runnable runnable, long delay){
        return create(delay,0, false, new Handler(), runnable);
    }


    private void init(long delay, long period, boolean repeat, Handler handler, Runnable runnable){
        this.period = period;
        this.delay = delay;
        this.task = runnable;
        this.repeating = repeat;
        this.handler = handler;
        this.cancelled = false;
        this.timer = new Timer();

        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer thread and only posts; the task itself runs on
                // the handler's thread.
                HandlerTimer.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancelled is checked when the post runs, so posts already queued before
                        // cancel() are skipped.
                        if (!cancelled && task != null) {
                            task.run();
                            if (!repeating) {
                                // A one-shot cancels itself after running, which also ends the
                                // Timer thread.
                                HandlerTimer.this.cancel();
                            }
                        }
                    }
                });
            }
        };

        if(repeat){
            timer.schedule(t,delay, period);
        }else {
            timer.schedule(t,delay);
        }
    }


    public void cancel() {

        this.cancelled = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        task = null;
    }

}
