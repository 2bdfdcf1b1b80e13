/*
 * Runs CacheCleanTask locally, or deepCleanBoost on the service, over a list of HSBoost items. The
 * list is kept in boosts, so start, startOnConnect and connect reuse the last one given. Local
 * progress adds each item's external cache size to totalSize and collects the item in results. The
 * remote path forwards the service's own progress, list and total.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.CacheCleanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.clean.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ExternalCacheCleanModel extends CleanModel {
    /**
     * Last list passed in; it may be null, in which case the local path builds an app list itself.
     */
    private List<HSBoost> boosts;

    @Override
    public void connect() {
        // Routes connect to the remote path, so the replay after binding issues deepCleanBoost
        // with the stored list.
        cleanOnService(boosts);
    }

    @Override
    public void cancel() {
        // The base cancel stops local tasks and may start a bind; if a service is already held,
        // the remote job is cancelled as well.
        super.cancel();
        if (service != null) {
            try {
                service.cancelDeepCleanBoost();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    protected void setBoostsAndClean(List<HSBoost> boosts){
        this.boosts = boosts;
        cleanExternalCache(boosts);
    }

    @Override
    public void start() {
        cleanExternalCache(boosts);
    }

    @Override
    protected void startOnConnect() {
        cleanExternalCache(boosts);
    }

    public void cleanExternalCache(List<HSBoost> boosts){
        this.boosts = boosts;
        // A null list is replaced by the apps BoostUtils returns for empty include and exclude
        // lists. The field keeps null, so the next call builds the list again.
        if(boosts == null){
            List<String> primaryPaths = new ArrayList<String>();
            List<String> secondaryPaths = new ArrayList<String>();
            boosts = BoostUtils.getBoostAppsExcluding(primaryPaths, secondaryPaths);
        }
        // Starts only when tryBegin claims the run; a call during an active run is ignored.
        if (!tryBegin()) {
            LogUtils.logTaskStart("clean External Cache");
            task = new CacheCleanTask(boosts, new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(ProgressInfo progressInfo) {
                    // Sums the external cache size, while JunkCleanModel sums getSize for the same
                    // kind of item.
                    totalSize += progressInfo.boost.getApp().getExternalCacheSize();
                    finishedCount = progressInfo.processed;
                    results.add(progressInfo.boost);
                    notifyProgress(progressInfo.processed, progressInfo.total,progressInfo.boost);
                    LogUtils.debug(finishedCount + "/" + progressInfo.total + " pkg:" + progressInfo.boost.getApp().getPackageName() + " size:" +
                            totalSize);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("clean External Cache onCompleted");
                    notifyCompleted(results, totalSize);
                }
            });
            task.execute();
        }
    }

    public void cleanOnService(List<HSBoost> boosts){
        this.boosts = boosts;
        // The first call with no service only binds. The replayed connect then returns here with
        // the stored list and service set.
        super.connect();
        if (service != null && !tryBegin()) {
            try{
                service.deepCleanBoost(boosts, new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int progress, int total, HSBoost boosts) {
                        notifyProgress(progress,total,boosts);
                    }
                    @Override
                    public void onCompleted(List<HSBoost> boosts, long totalSize) {
                        notifyCompleted(boosts,totalSize);
                    }
                });
            }catch (Exception e){
                LogUtils.debug("err:" + e.getMessage());
                // If the remote call fails, the run ends with results and totalSize, which
                // tryBegin has just reset, so listeners get an empty list and zero.
                notifyCompleted(results, totalSize);
            }
        }
    }
}
