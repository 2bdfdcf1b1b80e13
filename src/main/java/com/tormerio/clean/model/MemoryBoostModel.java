/*
 * Scans the memory held by running apps, either in another process through a bound service
 * (connect) or in this process through a RunningAppScanTask (start), and reports through
 * notifyProgress and notifyCompleted. On the service path the primary paths are added as a memory
 * scan filter and the secondary paths removed before deepScanMemory is called, and the listener
 * stub relays each callback unchanged. On the local path, progress callbacks fill totalSize,
 * finishedCount and results, which onResult then reports. cancel stops the remote scan and unbinds
 * the service.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.RunningAppScanTask;
import com.tormerio.clean.asynctask.SingleAppMemoryTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.BoostUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemoryBoostModel extends PathCleanModel {


    @Override
    public void connect() {
        super.connect();
        LogUtils.log("startInMultiProcess");
        // With no service after super.connect(), no scan starts and no completion is reported;
        // only the null service is logged.
        if (service == null) {
            LogUtils.log("iBoostService:" + service);
        } else {
            // A true result from tryBegin means this scan is not started.
            if (tryBegin()) {
                return;
            }

            try {
                // Both filters are set before deepScanMemory is called.
                service.addMemoryScanFilter(primaryPaths);
                service.removeMemoryScanFilter(secondaryPaths);
                service.deepScanMemory(new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int processed, int taskCount, HSBoost boost) {
                        notifyProgress(processed, taskCount, boost);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> list, long totalSize) {
                        notifyCompleted(list, totalSize);
                    }
                });
            } catch (Exception e) {
                LogUtils.log("err:" + e.getMessage());
                // Any failure still ends in a completion with an empty list and size zero, so
                // listeners waiting for the end get one.
                notifyCompleted(new ArrayList<HSBoost>(), 0);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            try {
                // A failed remote cancel is only logged; unbindService2 runs either way.
                service.cancelDeepScanMemory();
            } catch (Exception e) {
                LogUtils.log("err:" + e.getMessage());
            }
            unbindService2();
        }
    }

    @Override
    public void start() {
        if (tryBegin()) {
            return;
        }
        LogUtils.logStart("scan Memory");
        task = new RunningAppScanTask(primaryPaths, secondaryPaths, new AppScanTask.AppScanCallback() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(ProgressInfo progress) {
                // Sizes add up per reported app, e.g. apps of 10 and 25 leave totalSize at 35
                // after two progress calls.
                totalSize += progress.boost.getApp().getSize();
                // finishedCount takes the task's processed count rather than counting up itself.
                finishedCount = progress.processed;
                results.add(progress.boost);
                notifyProgress(progress.processed, progress.total, progress.boost);

                LogUtils.log(finishedCount + "/" + progress.total + " pkg:" + progress.boost.getApp().getPackageName() + " size:" + totalSize);
            }

            @Override
            public void onResult(List<HSBoost> boosts) {
                LogUtils.logEnd("scan Memory onCompleted");
                // The accumulated results and totalSize are reported; the boosts list passed in is
                // not used.
                notifyCompleted(results, totalSize);
            }
        });

        task.execute();
    }

    // Measures every app in its own task; the results are sorted by size once all of them have reported.
    private Runnable deepScanRunnable = new Runnable() {
        @Override
        public void run() {
            List<HSBoost> toScanList = BoostUtils.getBoostAppsFiltered(MemoryBoostModel.this.primaryPaths, MemoryBoostModel.this.secondaryPaths);
            final int total = toScanList.size();
            try {
                // An empty list completes at once with zero size, since finishedCount == total
                // would otherwise never be checked.
                if (toScanList.size() < 1) {
                    notifyCompleted(new ArrayList<HSBoost>(), 0);
                    return;
                }
                for (final HSBoost boost : toScanList) {
                    // running is checked before each task launch; tasks already started are not
                    // stopped here.
                    if (!running) {
                        return;
                    }

                    SingleAppMemoryTask singleTask = new SingleAppMemoryTask(new AppScanTask.AppScanCallback() {

                        @Override
                        public void onStarted() {
                        }

                        @Override
                        public void onProgress(ProgressInfo progress) {
                        }

                        @Override
                        public void onResult(List<HSBoost> boosts) {
                            // Runs when this app's task reports, in whatever order the tasks
                            // finish.
                            totalSize += boost.getApp().getSize();
                            finishedCount++;
                            results.add(boost);

                            notifyProgress(finishedCount, total, boost);

                            LogUtils.log(finishedCount + "/" + total + " pkg:" + boost.getApp().getPackageName() + " size:" + totalSize);
                            // Only the report that brings the count to total sorts and completes,
                            // so completion happens once.
                            if (finishedCount == total) {
                                Collections.sort(results, new Comparator<HSBoost>() {
                                    int compareBySizeDesc(HSBoost l, HSBoost r) {
                                        // Largest first: compare(30, 50) returns 50 - 30 = 20,
                                        // placing the 30 entry after the 50 entry.
                                        return (int) (r.getApp().getSize() - l.getApp().getSize());
                                    }

                                    @Override
                                    public int compare(HSBoost lhs, HSBoost rhs) {
                                        return compareBySizeDesc(lhs, rhs);
                                    }
                                });
                            LogUtils.logEnd("deep Scan Memory onCompleted");
                                notifyCompleted(results, totalSize);
                            }
                        }
                    }, boost);

                    singleTask.execute();
                    taskList.add(singleTask);

                }
            } catch (Exception e) {
                // An exception while launching tasks is only printed; no completion is reported
                // for it.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void startOnConnect() {
        start();

    }
}
