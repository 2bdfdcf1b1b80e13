/*
 * Runs ProcessKillTask locally, or deepCleanMemory on the service, over a list of HSBoost apps,
 * narrowed by the inherited path lists. The local task gets primaryPaths as package names and
 * secondaryPaths as excluded names; the remote route sends them as add and remove filters first.
 * boosts holds the last list, so start, startOnConnect and connect reuse it, and connect always
 * takes the remote route.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.ProcessKillTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class MemoryCleanModel extends PathCleanModel {
    /**
     * Last list passed in; start before any setter passes null to the task.
     */
    List<HSBoost> boosts;

    @Override
    public void connect() {
        // Routes connect to the remote path, so the replay after binding calls deepCleanMemory.
        cleanMemoryOnService(boosts);
    }

    @Override
    public void cancel() {
        // The remote cancel follows only if the interface was held when cancel began.
        super.cancel();
        if (service != null) {
            try {
                service.cancelDeepCleanMemory();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    @Override
    public void start() {
        cleanMemory(boosts);
    }

    @Override
    protected void startOnConnect() {
        cleanMemory(boosts);
    }

    protected void setBoostsAndStart(List<HSBoost> boosts){
        this.boosts = boosts;
        cleanMemory(boosts);
    }

    public void cleanMemory(List<HSBoost> boosts){
        this.boosts  = boosts;
        // Starts only when tryBegin claims the run; a call during an active run is ignored.
        if (!tryBegin()) {
            LogUtils.logTaskStart("clean Memory");
            task = new ProcessKillTask(boosts, new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(ProgressInfo progressInfo) {
                    // Sums each app's getSize and takes processed as the count.
                    totalSize += progressInfo.boost.getApp().getSize();
                    finishedCount = progressInfo.processed;
                    results.add(progressInfo.boost);
                    notifyProgress(progressInfo.processed, progressInfo.total,progressInfo.boost);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("clean Memory onCompleted");
                    notifyCompleted(results,totalSize);
                }
            });

            ((ProcessKillTask) task).setPackageNames(primaryPaths);
            ((ProcessKillTask) task).setExcludedNames(secondaryPaths);
            // The path filters are set after the task is built and before execute.
            task.execute();
        }
    }

    public void cleanMemoryOnService(List<HSBoost> boosts){
        this.boosts = boosts;
        // The first call only binds; the replay returns here with the stored list and service set.
        super.connect();
        if(service != null && !tryBegin()){
            try{
                // Filters are sent before the clean starts: primaryPaths added, then
                // secondaryPaths removed.
                service.addMemoryCleanFilter(primaryPaths);
                service.removeMemoryCleanFilter(secondaryPaths);
                service.deepCleanMemory(boosts, new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int progress, int total, HSBoost boosts) {
                        notifyProgress(progress, total, boosts);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> boosts, long totalSize) {
                        LogUtils.debug("onCompleted");
                        notifyCompleted(boosts, totalSize);
                    }
                });
            }catch (Exception e){
                LogUtils.debug("err:" +e.getMessage());
                // A failure at any of the three calls completes with the just-reset results, an
                // empty list and zero size.
                notifyCompleted(results, totalSize);
            }
        }
    }
}
