/*
 * Scans installed apps and reports each one as an HSBoost. Locally, startOnConnect posts scanTask
 * to a helper thread, which starts one PackageSizeTask per app and counts their results until all
 * have reported. connect instead asks the service's deepScanApps to run the scan and relays its
 * progress and completion. cancel stops locally and asks the service to cancel.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.PackageSizeTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.ThreadHandler;

import java.util.ArrayList;
import java.util.List;

public class AppInfoScanner extends PathCleanModel {

    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            List<HSBoost> pkgList = BoostUtils.getInstalledBoostApps();
            final int total = pkgList.size();
            try {
                if (total >= 1) {

                    for (final HSBoost boost : pkgList) {
                        // Checked before each launch, so a cancel stops new size tasks but not
                        // ones already started.
                        if (!running) return;
                        PackageSizeTask pss = new PackageSizeTask(new AppScanTask.AppScanCallback() {
                            @Override
                            public void onStarted() {

                            }

                            @Override
                            public void onProgress(ProgressInfo progress) {

                            }

                            @Override
                            public void onResult(List<HSBoost> data) {
                                try {
                                    // Each app is counted once whatever data holds. The boost
                                    // captured by this loop, not data, is added to results.
                                    finishedCount++;
                                    results.add(boost);
                                    notifyProgress(finishedCount, total, boost);
                                    // Completion is decided by count, not order. With 3 apps, the
                                    // third onResult makes finishedCount 3 and fires
                                    // notifyCompleted.
                                    if (finishedCount == total) {
                                        notifyCompleted(results, totalSize);
                                    }
                                    LogUtils.trace(finishedCount + "/" + total + " pkg:" + boost.getApp().getApplicationName() + " installDate:" + boost.getApp().getPackageInfo().firstInstallTime + " appSize:" + boost.getApp().getPackageStats().dataSize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, boost);
                        pss.execute();
                        taskList.add(pss);
                    }
                } else {
                    // With no installed apps, the scan completes immediately with an empty list
                    // and size 0.
                    notifyCompleted(new ArrayList<HSBoost>(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void connect() {
        super.connect();
        if (service != null && !tryBegin()) {
            try {
                service.deepScanApps(new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int seq, int total, HSBoost data) {
                        notifyProgress(seq, total, data);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> result, long dataSize) {
                        notifyCompleted(result, dataSize);
                    }

                });
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
                // On any failure to reach the service, it completes with whatever results and
                // totalSize hold, so callbacks still get a completion.
                notifyCompleted(results, totalSize);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            try {
                service.cancelDeepScanApps();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    @Override
    public void start() {
        startOnConnect();
    }

    @Override
    protected void startOnConnect() {
        if (!tryBegin()) {
            LogUtils.verbose("deep Scan App");
            if (helper == null) {
                // Created once and reused, so later scans run on the same appInfoScanThread.
                helper = new ThreadHandler("appInfoScanThread");
            }
            // Runs the installed-app query and the task launches off the caller's thread.
            helper.post2(scanTask);
        }

    }
}
