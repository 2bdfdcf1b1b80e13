/*
 * Drives an accessibility service through a package list one package at a time and reports to
 * registered ScanCallbacks. startDeepClean resets the counters and calls processNextStep, which
 * hands the head package to accessibilityService. That service's onCompleted or onFailed leads to
 * processNextPackage, which reports progress, drops the head on the main thread and schedules the
 * next step 500 ms later. The run ends when the list is empty, when onFailed carries the one
 * message checked in processNextStep, or on cancel, which clears running so pending steps do
 * nothing.
 */
package com.tormerio.clean.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.clean.CleanManager;
import com.tormerio.clean.IAccessibilityListener;
import com.tormerio.clean.service.acc.BoostAccessibilityService;
import com.tormerio.clean.service.acc.base.AccessibilityCleanService;
import com.tormerio.clean.utils.HandlerTimer;
import com.tormerio.clean.utils.LogUtils;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class AccessibilityCleaner extends CleanModel {
    /**
     * Maps each callback to the Handler it is notified on. Registering the same callback again
     * replaces its handler.
     */
    protected final ConcurrentHashMap<CleanManager.ScanCallback, Handler> callbacks = new ConcurrentHashMap<CleanManager.ScanCallback, Handler>();
    protected List<String> pkgList;
    /**
     * Holds the list size at the start of a run and is passed as the progress total, not used as
     * an index.
     */
    protected int currentIndex;
    protected AccessibilityCleanService accessibilityService;

    public AccessibilityCleaner(AccessibilityCleanService cleanService) {
        this.accessibilityService = cleanService;
    }

    private void processNextPackage(final String pkgName) {
        // Runs on whatever thread the listener fires on. finishedCount was already incremented for
        // this package in processNextStep.
        notifyProgress(finishedCount, currentIndex, pkgName);
        LogUtils.debug("processNext pkgName:---------" + pkgName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Removes from the stored list, which is the caller's own list object, so the
                // passed list shrinks as packages finish and must support remove(0).
                pkgList.remove(0);
                if (BoostAccessibilityService.getInstance() != null) {
                    BoostAccessibilityService.getInstance().resetForNextPackage();
                }
                // The next package starts 500 ms after the reset. processNextStep rechecks
                // running, so a cancel during the wait stops the run.
                HandlerTimer.scheduleOnce(new Runnable() {
                    @Override
                    public void run() {
                        processNextStep();
                    }
                }, 500L);
            }
        });

    }

    protected void notifyProgress(final int processedCount, final int total, final String currentPkg) {
        if (!running) return;
        synchronized (callbacks) {
            for (final CleanManager.ScanCallback callback : ((AbstractMap<CleanManager.ScanCallback, Handler>) callbacks).keySet()) {
                Handler handler = callbacks.get(callback);
                // A callback whose handler belongs to the current thread is called inline, and the
                // others are posted, so each callback runs on its own handler's thread.
                if (handler.getLooper() == Looper.myLooper()) {
                    LogUtils.debug("processedCount:" + processedCount + " total:" + total + " pkg:" + currentPkg);
                    callback.onProgress(processedCount, total, currentPkg);
                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(processedCount, total, currentPkg);

                        }
                    });
                }
            }
        }
    }

    public void registerCallback(CleanManager.ScanCallback callback) {
        registerCallback(callback, null);
    }

    public void registerCallback(CleanManager.ScanCallback callback, Handler handler) {

        synchronized (callbacks) {
            // A null handler means delivery on the main thread.
            callbacks.put(callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        }


    }

    protected void notifyFailed(final String msg) {
        if (running) {
            synchronized (callbacks) {
                for (final CleanManager.ScanCallback callback : ((AbstractMap<CleanManager.ScanCallback, Handler>) callbacks).keySet()) {
                    Handler handler = callbacks.get(callback);
                    if (handler.getLooper() == Looper.myLooper()) {
                        // Terminal events unregister each callback as they deliver to it, so a
                        // registration is not carried into the next run.
                        callbacks.remove(callback);
                        callback.onError(msg);
                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.remove(callback);
                                callback.onError(msg);

                            }
                        });
                    }
                }
            }
            // Cleared right away even though posted deliveries run later, so any later progress or
            // completion calls are ignored.
            running = false;
        }

    }

    @Override
    public void cancel() {
        try {
            running = false;
            // Because callbacks are cleared, a cancelled run delivers no onError or completion to
            // anyone.
            callbacks.clear();
            accessibilityService.cancel();
        } catch (Exception e) {
            LogUtils.debug("err:" + e.getMessage());
        }
    }

    public void unregisterCallback(CleanManager.ScanCallback callback) {
        synchronized (callbacks) {
            if (callback != null) {
                callbacks.remove(callback);
                // Removing the last callback cancels the whole run.
                if (callbacks.size() == 0) {
                    cancel();
                }
            }
        }
    }

    public void startCleaning(List<String> pkgList) {
        this.pkgList = pkgList;
        startDeepClean(pkgList);
    }

    @Override
    public void start() {
        // Restarts with the stored list, which earlier runs may have shrunk.
        startCleaning(pkgList);
    }


    void startDeepClean(List<String> pkgs) {
        pkgList = pkgs;
        // A true result from tryBegin stops here without touching the counters.
        if (tryBegin()) {
            return;
        }
        if (pkgs == null || pkgs.size() == 0) {
            notifyFailed("pkgList is empty");
            return;
        }
        LogUtils.debug("deepStartMode");
        this.finishedCount = 0;
        // Example: three packages a, b, c give progress calls (1,3,a), (2,3,b), (3,3,c), then
        // notifyCompleted once the list is empty.
        this.currentIndex = pkgList.size();
        if (BoostAccessibilityService.getInstance() != null) {
            // Points the BoostAccessibilityService instance at this cleaner's service before the
            // first package. If no instance exists, this step is skipped.
            BoostAccessibilityService.getInstance().setCleanService(accessibilityService);
        }
        processNextStep();
    }

    @Override
    void startOnConnect() {
        startDeepClean(pkgList);
    }

    protected void processNextStep() {
        if (running) {
            if ((this.pkgList == null) || (this.pkgList.size() == 0)) {
                notifyCompleted();
            } else {
                final String pkgName = pkgList.get(0);
                // Counted when the package starts, so the progress sent after it finishes reports
                // it as done.
                finishedCount++;
                LogUtils.debug("pkgName:-----------------" + pkgName);
                accessibilityService.processPackage(pkgName, new IAccessibilityListener.Stub() {
                    @Override
                    public void onCompleted() {
                        processNextPackage(pkgName);
                    }

                    @Override
                    public void onProgress(int seq, int total, String text) {

                    }

                    @Override
                    public void onFailed(String msg) {
                        // Only this exact message aborts the run. Any other failure skips the
                        // package and continues with the next one.
                        if (TextUtils.equals("can't open setting,is locked?", msg)) {
                            notifyFailed(msg);
                        } else {
                            processNextPackage(pkgName);
                        }
                    }

                });
            }
        }
    }


    protected void notifyCompleted() {
        LogUtils.debug("completedCallBack isRunning:---------" + running + " callbackListenerMap:" + callbacks.size() + " process:" + getCurrentProcessName());
        if (!running) return;
        synchronized (callbacks) {
            for (final CleanManager.ScanCallback callback : ((AbstractMap<CleanManager.ScanCallback, Handler>) callbacks).keySet()) {
                Handler handler = callbacks.get(callback);
                if (handler.getLooper() == Looper.myLooper()) {
                    callbacks.remove(callback);
                    // Completion is signalled through ScanCallback.onStart, which
                    // BoostServiceImpl's wrapper turns into the listener's onCompleted.
                    callback.onStart();
                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.remove(callback);
                            callback.onStart();

                        }
                    });
                }
            }
        }

        running = false;
    }


}
