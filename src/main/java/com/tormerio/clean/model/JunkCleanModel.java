/*
 * Runs FreeStorageTask locally, or deepCleanJunk on the service, over a list of HSBoost apps,
 * reporting through the base notify methods. boosts holds the last list, so start, startOnConnect
 * and connect reuse it; connect always takes the remote route. Local progress adds each app's size
 * to totalSize, records the processed count and collects the item.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.FreeStorageTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class JunkCleanModel extends CleanModel {
    /**
     * Last list passed in; start before any setter passes null to the task.
     */
    List<HSBoost> boosts;

    @Override
    public void connect() {
        // Routes connect to the remote path, so the replay after binding calls deepCleanJunk.
        cleanJunkOnService(boosts);
    }

    @Override
    public void cancel() {
        // The base cancel stops local work; the remote cancel follows only if the interface is
        // already held.
        super.cancel();
        if (service != null) {
            try {
                service.cancelDeepCleanJunk();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    protected void setJunkAndClean(List<HSBoost> boosts){
        this.boosts = boosts;
        cleanJunk(boosts);
    }

    @Override
    public void start() {
        cleanJunk(boosts);
    }

    @Override
    protected void startOnConnect() {
        cleanJunk(boosts);
    }

    public void cleanJunk(List<HSBoost> boosts){
        this.boosts = boosts;
        // Starts only when tryBegin claims the run; a call during an active run is ignored.
        if (!tryBegin()) {
            LogUtils.logTaskStart("clean Junk");
            task = new FreeStorageTask(boosts, new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(ProgressInfo progressInfo) {
                    // Sums getApp().getSize(), not the external cache size used by
                    // ExternalCacheCleanModel.
                    totalSize += progressInfo.boost.getApp().getSize();
                    finishedCount = progressInfo.processed;
                    results.add(progressInfo.boost);
                    notifyProgress(progressInfo.processed, progressInfo.total,progressInfo.boost);
                    LogUtils.debug(finishedCount + "/" + progressInfo.total + " pkg:" + progressInfo.boost.getApp().getPackageName() + " size:" +
                            totalSize);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("clean Junk onCompleted");
                    notifyCompleted(results, totalSize);
                }
            });
            task.execute();
        }
    }

    public void cleanJunkOnService(List<HSBoost> boosts){
        this.boosts = boosts;
        // The first call only binds; the replay returns here with the stored list and service set.
        super.connect();
        if (service != null && !tryBegin()) {
            try{
                service.deepCleanJunk(boosts, new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int progress, int total, HSBoost boosts) {
                        notifyProgress(progress, total, boosts);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> boosts, long totalSize) {
                        notifyCompleted(boosts, totalSize);
                    }
                });
            }catch (Exception e){
                LogUtils.debug("err:" +e.getMessage());
                // A failed remote call completes with the just-reset results, an empty list and
                // zero size.
                notifyCompleted(results, totalSize);
            }
        }
    }
}
