/*
 * Binder-side implementation of IBoostService that owns one model object per scan or clean
 * operation. Each deep* call wraps the client's AIDL listener in a local callback, registers it
 * with the matching model and starts that model. cancel* calls stop the model. The add and remove
 * filter calls pass package lists to the models' setPrimaryPaths and setSecondaryPaths. The
 * wrappers catch and log every call to the client listener, so a failing client does not break the
 * model that is reporting.
 */
package com.tormerio.clean.model;

import android.os.IBinder;
import android.os.RemoteException;

import com.tormerio.clean.CleanManager;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IAccessibilityListener;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.IBoostService;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.ThreadHandler;
import com.tormerio.commons.utils.Logger;

import java.util.List;

public class BoostServiceImpl extends IBoostService.Stub {
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    private static BoostServiceImpl sInstance;
    /**
     * One model can back both a scan and its filters. memoryCleaner serves deepScanMemory and the
     * memory scan filters, and appDataCleaner serves deepCleanMemory and the memory clean filters.
     */
    private MemoryBoostModel memoryCleaner = new MemoryBoostModel();
    private IBinder mBinder = null;
    private MemoryCleanModel appDataCleaner = new MemoryCleanModel();
    private JunkCleanModel junkCleaner = new JunkCleanModel();
    private ExternalCacheCleanModel boostCleaner = new ExternalCacheCleanModel();
    private ResidualJunkCleanModel boostAllCleaner = new ResidualJunkCleanModel();
    private AppInfoScanner appScanner = new AppInfoScanner();
    private JunkScanModel junkScanner = new JunkScanModel();
    private ResidualJunkScanModel residualScanner = new ResidualJunkScanModel();
    private FileScanModel fileScanner = new FileScanModel();
    private FileCleanModel fileCleaner = new FileCleanModel();
    /**
     * Both accessibility cleaners run their package loop in this process through startDeepClean.
     */
    private AccessibilitySecondaryCleaner forceStopCleaner = new AccessibilitySecondaryCleaner();
    private AccessibilityPrimaryCleaner clearCacheCleaner = new AccessibilityPrimaryCleaner();

    /**
     * Maps ScanCallback.onStart to listener.onCompleted, because AccessibilityCleaner signals
     * completion through onStart.
     */
    private CleanManager.ScanCallback wrapAccessibilityListener(final IAccessibilityListener listener) {
        return new CleanManager.ScanCallback() {
            @Override
            public void onStart() {
                LogUtils.debug("onCompleted---------------------:" + listener);
                if (listener != null) {
                    // Each call is guarded separately, so an exception from the client, such as a
                    // RemoteException, is logged instead of being thrown into the cleaner.
                    try {
                        listener.onCompleted();
                    } catch (Exception e) {
                        LogUtils.debug("err:" + e.getMessage());
                    }
                }
            }

            @Override
            public void onProgress(int processedCount, int total, String currentPkg) {
                if (listener != null) {
                    try {
                        listener.onProgress(processedCount, total, currentPkg);
                    } catch (Exception e) {
                        LogUtils.debug("err:" + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String msg) {
                LogUtils.debug("onFailed");
                if (listener != null) {
                    try {
                        listener.onFailed(msg);
                    } catch (Exception e) {
                        LogUtils.debug("err:" + e.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Translates BoostListener events for the AIDL listener: onItemProcessed becomes onProgress
     * and onFinished becomes onCompleted, each forwarded only when listener is non-null.
     */
    private CleanManager.BoostListener wrapBoostListener(final IBoostListener listener) {
        return new CleanManager.BoostListener() {
            @Override
            public void onItemProcessed(int processedCount, int total, HSBoost data) {
                if (listener != null) {
                    try {
                        listener.onProgress(processedCount, total, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinished(List<HSBoost> result, long dataSize) {
                // result is read for this log before the listener check, so models must pass a
                // non-null list.
                LogUtils.debug("onCompleted:" + result.size() + " dataSize:" + dataSize+" listener:"+listener);
                if (listener != null) {
                    try {
                        listener.onCompleted(result, dataSize);
                    } catch (Exception e) {
                        LogUtils.debug("err:" + e.getMessage());
                    }
                }
            }
        };
    }

    public static synchronized BoostServiceImpl getInstance() {
        if (sInstance == null) {
            sInstance = new BoostServiceImpl();
        }
        return sInstance;
    }

    @Override
    public void cancelDeepScanFile() {

        fileScanner.cancelTasks();
    }

    @Override
    public void setClientBinder(final IBinder iBinder) {
        // The binder is stored and linked on the main thread. The death recipient only logs.
        ThreadHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mBinder = iBinder;
                try {
                    mBinder.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            Logger.log("---------binderDied----------");
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void deepScanApps(IBoostListener listener) {

        appScanner.registerCallback(wrapBoostListener(listener), null);
        // Calls startOnConnect directly, so in this process the scan runs on the scanner's helper
        // thread instead of going back through connect.
        appScanner.startOnConnect();
    }

    @Override
    public void addMemoryScanFilter(List<String> pkgList) {
        memoryCleaner.setPrimaryPaths(pkgList);
    }

    @Override
    public void launchForceStopApps(List<String> pkgList, IAccessibilityListener listener) {

        // Each launch registers a new wrapper, so AccessibilityCleaner's map gains a new key per
        // call until a terminal event removes it.
        forceStopCleaner.registerCallback(wrapAccessibilityListener(listener));
        // A null pkgList throws here, before startDeepClean's own null check could report
        // onFailed.
        LogUtils.debug("launchForceStopApps:" + pkgList.size());
        forceStopCleaner.startDeepClean(pkgList);
    }

    @Override
    public void deepCleanBoost(List<HSBoost> boosts, IBoostListener listener) {

        boostCleaner.registerCallback(wrapBoostListener(listener), null);
        boostCleaner.setBoostsAndClean(boosts);
    }

    @Override
    public void cancelDeepCleanFile() {

        fileCleaner.cancelTasks();

    }

    @Override
    public void removeMemoryScanFilter(List<String> pkgList) {
        memoryCleaner.setSecondaryPaths(pkgList);

    }

    @Override
    public void launchClearCache(List<String> pkgList, IAccessibilityListener listener) {
        clearCacheCleaner.registerCallback(wrapAccessibilityListener(listener));
        LogUtils.debug("launchClearCache" + pkgList.size());
        // As with force-stop, a null list fails on this size log before startDeepClean runs.
        clearCacheCleaner.startDeepClean(pkgList);
    }

    @Override
    public void deepCleanResidual(List<HSBoost> boosts, IBoostListener listener) {

        boostAllCleaner.registerCallback(wrapBoostListener(listener), null);
        boostAllCleaner.restartClean(boosts);
    }

    @Override
    public void cancelDeepScanMemory() {
        memoryCleaner.cancelTasks();
    }

    @Override
    public void addMemoryCleanFilter(List<String> pkgList) {
        appDataCleaner.setPrimaryPaths(pkgList);
    }

    @Override
    public void cancelDeepCleanMemory() {
        appDataCleaner.cancelTasks();
    }

    @Override
    public void removeMemoryCleanFilter(List<String> pkgList) {
        appDataCleaner.setSecondaryPaths(pkgList);
    }

    @Override
    public void deepCleanFile(List<String> paths, IBoostListener listener) {

        fileCleaner.registerCallback(wrapBoostListener(listener), null);
        fileCleaner.setFilePathsAndRestart(paths);

    }

    @Override
    public void deepCleanJunk(List<HSBoost> junks, IBoostListener listener) {

        junkCleaner.registerCallback(wrapBoostListener(listener), null);
        junkCleaner.setJunkAndClean(junks);
    }

    @Override
    public void deepCleanMemory(List<HSBoost> boostList, IBoostListener listener) {
        appDataCleaner.registerCallback(wrapBoostListener(listener), null);
        appDataCleaner.setBoostsAndStart(boostList);
    }

    @Override
    public void deepScanFile(String path, int depth, List<String> expectedExtensions, IBoostListener listener) {

        fileScanner.registerCallback(wrapBoostListener(listener), null);
        fileScanner.scanFilesAfterConnect(path, depth, expectedExtensions);
    }

    @Override
    public void deepScanJunk(IBoostListener listener) {

        junkScanner.registerCallback(wrapBoostListener(listener), null);
        junkScanner.startOnConnect();
    }

    @Override
    public void deepScanMemory(IBoostListener listener) {
        memoryCleaner.registerCallback(wrapBoostListener(listener), null);
        memoryCleaner.startOnConnect();
    }

    @Override
    public void deepScanResidual(IBoostListener listener) {

        residualScanner.registerCallback(wrapBoostListener(listener), null);
        residualScanner.startOnConnect();
    }

    @Override
    public void cancelDeepScanApps() {
        appScanner.cancelTasks();

    }

    @Override
    public void addJunkScanFilter(List<String> filterPkgList) {
        junkScanner.setPrimaryPaths(filterPkgList);
    }

    @Override
    public void cancelDeepScanJunk() {
        junkScanner.cancelTasks();

    }

    @Override
    public void removeJunkScanFilter(List<String> filterPkgList) {
        junkScanner.setSecondaryPaths(filterPkgList);
    }

    @Override
    public void cancelDeepScanResidual() {
        residualScanner.cancelTasks();
    }

    @Override
    public void cancelDeepCleanJunk() {
        junkCleaner.cancelTasks();
    }

    @Override
    public void cancelDeepCleanBoost() {
        boostCleaner.cancelTasks();
    }

    @Override
    public void cancelDeepCleanResidual() {
        boostAllCleaner.cancelTasks();
    }

    @Override
    public void cancelForceStopApps() {
        // cancel on an accessibility cleaner also clears all its callbacks, so the client's
        // listener gets no completion or failure for the cancelled run. Most other cancel* calls
        // here go through the models' cancelTasks instead.
        forceStopCleaner.cancel();
    }

    @Override
    public void cancelClearCache() {
        clearCacheCleaner.cancel();
    }
}
