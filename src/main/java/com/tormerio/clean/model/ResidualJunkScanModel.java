/*
 * Scans external storage for residual junk, either in another process through deepScanResidual or
 * in this process by running an ExternalStorageScanTask on a background ThreadHandler. start and
 * startOnConnect both take the local path, posting a runnable that builds and executes the task.
 * Local progress and results are forwarded without accumulating size, so the local completion
 * reports a total size of 0.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.ExternalStorageScanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.ThreadHandler;

import java.util.List;

public class ResidualJunkScanModel extends PathCleanModel {


    @Override
    public void connect() {
        super.connect();
        // The remote scan starts only when a service is present and tryBegin does not return true.
        if (service != null && !tryBegin()) {
            try {
                service.deepScanResidual(new IBoostListener.Stub() {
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
                // On failure, the current results and totalSize are reported as the completion.
                notifyCompleted(results, totalSize);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            try {
                service.cancelDeepScanResidual();
            } catch (Exception e) {
                LogUtils.log("err:" + e.getMessage());
            }
        }

    }

    @Override
    public void start() {
        // Starting locally and starting after connect take the same path.
        startOnConnect();
    }

    private Runnable deepScanRunnable = new Runnable() {
        @Override
        public void run() {
            ExternalStorageScanTask task = new ExternalStorageScanTask(new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onProgress(ProgressInfo progress) {
                    // Progress is forwarded only; results and totalSize are not updated here.
                    notifyProgress(progress.processed, progress.total, progress.boost);
                }

                @Override
                public void onResult(List<HSBoost> boosts) {
                    LogUtils.logEnd("deep Scan Junk onCompleted");
                    // Completion passes the task's own list with a size of 0.
                    notifyCompleted(boosts, 0);
                }
            });
            task.execute();
            taskList.add(task);
        }
    };

    @Override
    protected void startOnConnect() {
        // Scan Residual Junk;
        if (!tryBegin()) {
            LogUtils.logStart("Scan Residual Junk");
            // The handler thread is created on the first local scan and reused by later ones.
            if (helper == null) {
                helper = new ThreadHandler("ResidualJunkScanThread");
            }
            // Task creation and execute() happen on the handler thread rather than the caller's.
            helper.post2(deepScanRunnable);
        }
    }
}
