/*
 * Wraps a started HandlerThread and its Handler so that runnables can be run on that one named
 * background thread, with a helper for hopping to the main thread. The thread name is prefixed
 * with the current process name, found by matching this pid in the running-process list.
 */
package com.tormerio.clean.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;

import java.util.List;

/**
 * create a new thread with a given name
 */
public class ThreadHandler {

    private HandlerThread thread;
    private Handler handler;
    private volatile boolean released = false;

    /**
     * The thread starts here, so getLooper returns a ready looper. For example, the name "worker"
     * in process "com.a" gives "com.a:worker".
     */
    public ThreadHandler(String name) {
        String processName = getProcessName();
        name = processName + ":" + name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }


    /**
     * Runs synchronously when called from this thread, and otherwise queues the runnable behind
     * any pending work.
     */
    public void post2(Runnable runnable) {
        runnable = wrapTask(runnable);
        if (Thread.currentThread() != thread) {
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }


    private Runnable wrapTask(final Runnable task){
        return new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs, not when it is posted.
                if (!released) {
                    if (task != null) {
                        task.run();
                    }
                }
            }
        };
    }


    public static String getProcessName() {
        int pid = android.os.Process.myPid();
        List<RunningAppProcessInfo> runninglist = ((ActivityManager) HSApplication.getAppContext().
                getSystemService(android.content.Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        for (RunningAppProcessInfo appprocess : runninglist) {
            if (appprocess.pid == pid) {
                return appprocess.processName;

            }
        }
        // Returns an empty string when no running process matches this pid.
        return "";
    }

    public final static void runOnMainThread(Runnable r){
        Thread currentThread = Thread.currentThread();
        // Runs inline when already on the main thread, and otherwise queues the runnable on the
        // main looper.
        if(currentThread == Looper.getMainLooper().getThread()){
            r.run();
        }else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(r);
        }
    }
}
