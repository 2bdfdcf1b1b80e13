/*
 * Holds at most one task in a static slot and runs it on the next ACTION_USER_PRESENT broadcast,
 * then clears the slot. schedulePendingTask replaces any earlier task and posts a delayed message
 * 0 on a main-looper handler; if that message arrives before an unlock, the slot is emptied and
 * the task never runs. The receiver only hears unlocks while registered through
 * registerUnlockReceiver, so that call must come before scheduling for a task to run.
 */
package com.tormerio.chargingreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.app.framework.HSApplication;

/**
 * Runs a pending task once the user unlocks the device, unless the task has expired before.
 */
public class UnlockTaskRunner {

    private static BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The null check makes an unlock with no task, or a repeated unlock after the task
            // ran, do nothing.
            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
            }
        }
    };

    private static Runnable pendingTask = null;

    // Message 0 drops the pending task when its waiting time is over
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pendingTask = null;
                    break;
            }
        }
    };

    public static void registerUnlockReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // Registration errors are swallowed, so a failed registration shows up only as tasks
            // that never run.
            HSApplication.getAppContext().registerReceiver(userPresentReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    public static void schedulePendingTask(Runnable runnable, long delay) {

        pendingTask = runnable;
        // Clearing earlier messages gives a replaced task its full new delay: scheduling 30000 ms
        // at t=0 and again at t=20000 drops the task at t=50000, not at t=30000.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    public static void unregisterUnlockReceiver() {
        try {
            HSApplication.getAppContext().unregisterReceiver(userPresentReceiver);
        } catch (Exception e) {
        }
    }

}
