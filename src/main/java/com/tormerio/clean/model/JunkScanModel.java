/*
 * Runs InstalledAppScanTask with the inherited primaryPaths and secondaryPaths locally, or sends
 * those lists to the service as add and remove filters before deepScanJunk. Both routes report
 * through the base notify methods. A separate Runnable drives a per-app variant: it starts one
 * AppCacheSizeTask per app, keeps each in taskList, counts completions itself and sorts the
 * results by size before completing.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.AppCacheSizeTask;
import com.tormerio.clean.asynctask.InstalledAppScanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.clean.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JunkScanModel extends PathCleanModel {
    @Override
    public void connect() {
        // The base connect binds if needed; its replay comes back here and makes the remote calls.
        super.connect();
        if (service != null && !tryBegin()) {
            try{
                // The filters go to the service before the scan starts, in this order:
                // primaryPaths added, then secondaryPaths removed.
                service.addJunkScanFilter(primaryPaths);
                service.removeJunkScanFilter(secondaryPaths);
                service.deepScanJunk(new IBoostListener.Stub() {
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
                // A failure at any of the three calls completes with the just-reset results, an
                // empty list and zero size.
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
                service.cancelDeepScanJunk();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }


    @Override
    public void start() {
        // Starts only when tryBegin claims the run; the path lists are passed as they stand, empty
        // unless set.
        if (!tryBegin()) {
            LogUtils.logTaskStart("scan Junk");
            task = new InstalledAppScanTask(primaryPaths,secondaryPaths, new AppScanTask.AppScanCallback() {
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
                    LogUtils.debug(finishedCount + "/" + progressInfo.total + " pkg:" + progressInfo.boost.getApp().getPackageName() + " size:" +
                            totalSize);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("scan Junk onCompleted");
                    notifyCompleted(results,totalSize);
                }
            });
            task.execute();
        }
    }

    @Override
    protected void startOnConnect() {
        start();
    }

    /**
     * Builds the app list from BoostUtils with the two path lists and starts one AppCacheSizeTask
     * per app. Completion is decided here by counting results, not by any single task finishing.
     */
    private Runnable deepScanRunnable = new Runnable() {
        @Override
        public void run() {
            List<HSBoost> boosts = BoostUtils.getBoostAppsExcluding(primaryPaths, secondaryPaths);
            final int total = boosts.size();
            try {
                // An empty list completes at once with an empty list and zero; notifyCompleted
                // delivers this only if running is set.
                if (boosts.size() < 1) {
                    notifyCompleted(new ArrayList<HSBoost>(), 0);
                    return;
                }
                for (final HSBoost boost : boosts) {
                    // query the cache size of each app
                    if (running) {
                        AppCacheSizeTask getCache = new AppCacheSizeTask(new AppScanTask.AppScanCallback() {
                            @Override
                            public void onStarted() {
                            }

                            @Override
                            public void onProgress(ProgressInfo progressInfo) {

                            }

                            @Override
                            public void onResult(List<HSBoost> result) {
                                // Each finished app adds its size, bumps finishedCount and is
                                // reported. Starting from zero with total 3, the third onResult
                                // meets the equality check and finishes the run.
                                totalSize += boost.getApp().getSize();
                                finishedCount += 1;
                                results.add(boost);
                                notifyProgress(finishedCount, total, boost);
                                LogUtils.debug(finishedCount + "/" + total + " pkg:" + boost.getApp().getPackageName() + " size:" +
                                        totalSize);
                                if (finishedCount == total) {
                                    // Sorts largest first: compare returns the second size minus
                                    // the first, so for sizes 10 and 30 it gives 20 and places the
                                    // 30 entry first.
                                    Collections.sort(results, new Comparator() {
                                        public int compareBySize(HSBoost o1, HSBoost o2) {
                                            return (int) (o2.getApp().getSize() - o1.getApp().getSize());
                                        }

                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareBySize((HSBoost) o1, (HSBoost) o2);
                                        }
                                    });
                                    LogUtils.logTaskFinish("deep Scan Junk onCompleted");
                                    notifyCompleted(results, totalSize);
                                }
                            }
                        }, boost);
                        getCache.execute();
                        // Kept in taskList so cancelTasks can cancel it.
                        taskList.add(getCache);
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
