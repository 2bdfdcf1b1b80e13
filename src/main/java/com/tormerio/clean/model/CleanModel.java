/*
 * Runs a cleaning or scanning job in one of two ways: locally, by starting an AppScanTask whose
 * callbacks feed this model, or remotely, by binding to BoostService and calling IBoostService.
 * Both ways report through notifyProgress and notifyCompleted, which deliver to each registered
 * listener on that listener's Handler. tryBegin lets only one run start at a time: it resets the
 * counters and sets running, and running gates every notification. notifyCompleted and cancelTasks
 * clear running again. Binding is asynchronous, so connect and cancel store a pending Runnable,
 * and onServiceConnected runs it once the service interface is set.
 */
package com.tormerio.clean.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.CleanManager;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostService;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.service.BoostService;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.ThreadHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CleanModel is the data model for all task of Cleaning.
 * it connects the service or uses the local asynctask to handle the cleaning task
 */
public abstract class CleanModel {
    /**
     * Maps each listener to the Handler whose Looper receives its callbacks; reads and changes are
     * also wrapped in synchronized blocks on this map.
     */
    protected final ConcurrentHashMap<CleanManager.BoostListener, Handler> callbackHandlers = new ConcurrentHashMap<CleanManager.BoostListener, Handler>();
    /**
     * Items gathered by a local run. tryBegin clears this same list object, so a listener that
     * kept it from onFinished sees it emptied when the next run starts.
     */
    protected List<HSBoost> results = new ArrayList<HSBoost>();
    /**
     * Extra per-item tasks; cancelTasks cancels and clears them along with task.
     */
    protected volatile List<AppScanTask> taskList = new CopyOnWriteArrayList<AppScanTask>();
    /**
     * True from a successful tryBegin until notifyCompleted or cancelTasks; while it is false,
     * progress and completion callbacks are dropped.
     */
    protected volatile boolean running = false;
    protected volatile long totalSize = 0;
    protected volatile int finishedCount = 0;
    protected ThreadHandler helper;
    protected AppScanTask task;
    /**
     * Remote interface; it is non-null only between onServiceConnected and either
     * onServiceDisconnected or unbindService2.
     */
    protected IBoostService service = null;
    /**
     * Local binder handed to the service through setClientBinder; the death recipient is linked to
     * this same binder.
     */
    private IBinder clientBinder = new Binder();
    /**
     * Holds at most one action to run after binding; a later bindService2 replaces an earlier
     * action that has not yet run.
     */
    private Runnable pendingAction = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder b) {
            service = IBoostService.Stub.asInterface(b);
            LogUtils.info("iBoostService Connected:" + service);
            try {
                service.setClientBinder(clientBinder);
                clientBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.debug("died?");
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The pending action runs after service is assigned, so a replayed connect or cancel
            // finds a non-null service and makes its remote call instead of binding again.
            if (pendingAction != null) {
                LogUtils.debug("runAfterServiceConnected");
                pendingAction.run();
                pendingAction = null;
            }
        };
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            LogUtils.info("iBoostService onServiceDisconnected:" + service);
        }
    };

    /**
     * Binds only when no service is held, and replays connect once bound. Because subclasses
     * override connect, the replay reaches their version. For example,
     * FileCleanModel.cleanFilePaths calls connect while service is null, so only the bind happens;
     * on connection FileCleanModel.connect runs again and calls deepCleanFile.
     */
    public void connect() {
        if (service == null) {
            bindService2(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        }
    }

    public abstract void start();
    abstract void startOnConnect();

    /**
     * Looks up the running process whose pid matches this one and returns its name. If the
     * ActivityManager is missing or no entry matches, it returns the package name instead.
     */
    public String getCurrentProcessName() {
        String currentProcessName = HSApplication.getAppContext().getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) HSApplication.getAppContext().getSystemService
                (Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    currentProcessName = process.processName;
                    break;
                }
            }
        }
        return currentProcessName;
    }

    /**
     * notify the registered listeners of the progress
     */
    protected void notifyProgress(final int progress, final int total, final HSBoost boosts) {
        // A listener whose Handler uses the calling thread's Looper is called directly; any other
        // listener gets a posted Runnable, so its callback always runs on its own Handler's
        // thread.
        if (running) { // only if it still running
            synchronized (callbackHandlers) {
                for (final CleanManager.BoostListener listener : callbackHandlers.keySet()) {
                    Handler h = callbackHandlers.get(listener);
                    if (h.getLooper() == Looper.myLooper()) { // same looper
                        listener.onItemProcessed(progress, total, boosts);
                    } else {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemProcessed(progress, total, boosts);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     *  notify the either local task or the service complete the task
     */
    protected void notifyCompleted(final List results, final long totalSize) {
        // Each listener is removed just before its onFinished call, so it hears completion at most
        // once and must register again for the next run. The unbind and the reset of running below
        // happen whether or not running was set, and they run on the calling thread, before any
        // posted onFinished executes.
        if (running) {
            synchronized (callbackHandlers) {
                for (final CleanManager.BoostListener listener : callbackHandlers.keySet()) {
                    Handler h = callbackHandlers.get(listener);
                    if (h.getLooper() == Looper.myLooper()) {
                        callbackHandlers.remove(listener);
                        listener.onFinished(results, totalSize);
                    } else {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                callbackHandlers.remove(listener);
                                listener.onFinished(results, totalSize);
                            }
                        });
                    }
                }
            }
        }
        unbindService2();
        running = false;
    }

    /**
     * cancel all the task
     */
    public void cancel() {
        // cancelTasks clears running and all listeners first, so nothing is reported after cancel
        // even if a job keeps sending callbacks.
        cancelTasks();
        LogUtils.debug("cancel:" + service);
        // With no service held, this binds and replays cancel. The subclass override then finds
        // service set and sends its remote cancel call.
        if (service == null) {
            bindService2(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            });
        }
    }

    public void registerCallback(CleanManager.BoostListener listener) {
        registerCallback(listener, null);
    }

    /**
     * register the listener which will receive the result of the task
     */
    public void registerCallback(CleanManager.BoostListener listener, Handler callbackHandler) {
        // A null Handler defaults to one on the main Looper; registering the same listener again
        // replaces its Handler.
        synchronized (callbackHandlers) {
            callbackHandlers.put(listener, callbackHandler != null ? callbackHandler : new Handler(Looper
                    .getMainLooper()));
        }
    }

    /**
     * unregister;
     */
    public void unregisterCallback(CleanManager.BoostListener listener) {
        synchronized (callbackHandlers) {
            // Removing the last listener cancels the whole job, local and remote, because no one
            // is left to receive results.
            if (listener != null && callbackHandlers.containsKey(listener)) {
                callbackHandlers.remove(listener);
                LogUtils.debug("callbackListenerMap:" + callbackHandlers.size());
                if (callbackHandlers.size() == 0) {
                    cancel();
                }
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the stored Runnable runs later
     * from onServiceConnected.
     */
    protected void bindService2(Runnable pendingAction) {
        this.pendingAction = pendingAction;
        Intent intent = new Intent(HSApplication.getAppContext(), BoostService.class);
        HSApplication.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindService2() {
        try {
            // Unbinds only while an interface is held, so calling this again after completion does
            // nothing; any exception from unbindService is swallowed.
            if (service != null) {
                HSApplication.getAppContext().unbindService(serviceConnection);
                service = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns false when it claims the run, after resetting totalSize, finishedCount and results
     * and setting running. Returns true and changes nothing when a run is already active, which is
     * why callers proceed only on !tryBegin().
     */
    public boolean tryBegin() {
        boolean b = true;
        if (!running) {
            totalSize = 0;
            finishedCount = 0;
            results.clear();
            running = true;
            b = false;
        }
        return b;
    }

    protected void cancelTasks() {
        // running is cleared before the tasks are cancelled, so callbacks still arriving from them
        // are ignored by the notify methods.
        running = false;
        if (task != null) {
            task.cancel(true);
        }
        // Each cancel is wrapped on its own, so one task that throws does not stop the rest from
        // being cancelled.
        for(AppScanTask task:taskList){
            if(task != null){
                try {
                    task.cancel(true);
                }catch (Exception e){

                }
            }
        }

        taskList.clear();
        callbackHandlers.clear();
    }
}
