/*
 * Passes a scan path, depth and extension list either to FileScanTask locally or to deepScanFile
 * on the service. The three values are stored in fields, so connect, start and startOnConnect
 * reuse the last ones. scanFiles and scanFilesAfterConnect both end in the local task, while
 * scanFilesWhenReady goes through connect to the service. Missing values only produce warnings.
 * Local progress adds each item's file size to totalSize, records the processed count and keeps
 * the item in results.
 */
package com.tormerio.clean.model;

import android.text.TextUtils;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.FileScanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class FileScanModel extends CleanModel {
    private String scanPath;
    /**
     * Depth used until a setter replaces it; every setter takes a depth argument, so this 4
     * applies only to a bare start or connect.
     */
    private int scanDepth = 4;
    private List<String> extensions;

    @Override
    public void connect() {
        // Warnings only: the remote call still receives the empty path or the null or empty list.
        if(TextUtils.isEmpty(scanPath)){
            LogUtils.warn("need set scanPath");
        }
        if(extensions == null || extensions.size() == 0){
            LogUtils.warn("need set extensions");
        }
        super.connect();
        // Skipped until bound or while a run is active; the connect replayed after binding reaches
        // this with service set.
        if (service != null && !tryBegin()) {
            try {
                service.deepScanFile(scanPath, scanDepth, extensions, new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int progress, int total, HSBoost boosts) {
                        notifyProgress(progress, total, boosts);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> boosts, long totalSize) {
                        notifyCompleted(boosts, totalSize);
                    }
                });
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
                // A failed remote call completes with the just-reset results, an empty list and
                // zero size.
                notifyCompleted(results, totalSize);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The remote scan is cancelled only if the interface was held when cancel began.
        if (service != null) {
            try {
                service.cancelDeepScanFile();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    /**
     * Local route through start.
     */
    public void scanFiles(String scanPath, int scanDepth, List<String> extensions) {
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        start();
    }

    /**
     * startOnConnect only calls start, so this also runs the local FileScanTask.
     */
    public void scanFilesAfterConnect(String scanPath, int scanDepth, List<String> extensions) {
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        startOnConnect();
    }

    @Override
    public void start() {
        // The warnings come after the run is claimed, so missing values still start a task with
        // them.
        if (!tryBegin()) {
            if(TextUtils.isEmpty(scanPath)){
                LogUtils.warn("need set scanPath");
            }
            if(extensions == null || extensions.size() == 0){
                LogUtils.warn("need set extensions");
            }
            // extensions may still be null here; concatenation prints it as "null" after tryBegin has
            // already set running.
            LogUtils.logTaskStart("scan File - scanPath:" + scanPath + " scanDepth:" + scanDepth + " extensions:" + extensions);
            task = new FileScanTask(scanPath, scanDepth, extensions, new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(ProgressInfo progressInfo) {
                    // Sums each item's file size; with items of 100 and 250, totalSize goes 100
                    // then 350.
                    totalSize += progressInfo.boost.getFile().getSize();
                    finishedCount = progressInfo.processed;
                    results.add(progressInfo.boost);
                    notifyProgress(progressInfo.processed, progressInfo.total, progressInfo.boost);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("scan File onCompleted");
                    notifyCompleted(results, totalSize);
                }
            });
            task.execute();
        }
    }

    /**
     * Remote route: connect binds first if needed, and the replayed connect calls deepScanFile
     * with these stored values.
     */
    public void scanFilesWhenReady(String scanPath, int scanDepth, List<String> extensions) {
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        connect();
    }

    @Override
    protected void startOnConnect() {
        start();
    }
}
