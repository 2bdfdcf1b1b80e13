/*
 * Cleans a given list of residual junk entries, either in another process via the service's
 * deepCleanResidual or in this process via a ResidualCleanTask. The list is stored in residualJunk
 * first, so connect, start and startOnConnect can rerun the clean on the last list supplied. Local
 * progress accumulates totalSize, finishedCount and results, which onResult reports; remote
 * callbacks are relayed unchanged.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.ResidualCleanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class ResidualJunkCleanModel extends CleanModel {
    /**
     * Last list given to cleanResidualJunk, restartClean or cleanInMultiProcess; null until one of
     * them runs.
     */
    private List<HSBoost> residualJunk;

    @Override
    public void connect() {
        // Connecting runs the remote clean on the stored list.
        cleanInMultiProcess(residualJunk);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            try {
                // A failed remote cancel is only logged.
                service.cancelDeepCleanResidual();
            } catch (Exception e1) {
                LogUtils.log("err:" + e1.getMessage());
            }
        }

    }

    public void cleanResidualJunk(final List<HSBoost> residualJunk) {
        this.residualJunk = residualJunk;
        // The null check comes first, so a null list returns without calling tryBegin and reports
        // no completion.
        if (residualJunk == null || tryBegin()) {
            return;
        }
        LogUtils.logStart("clean residual junk");
        task = new ResidualCleanTask(residualJunk, new AppScanTask.AppScanCallback() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(ProgressInfo progress) {
                // Each cleaned entry's size is added to the running total, e.g. 4 then 6 gives 10.
                totalSize += progress.boost.getApp().getSize();
                finishedCount = progress.processed;
                results.add(progress.boost);
                notifyProgress(progress.processed, progress.total, progress.boost);

                LogUtils.log(finishedCount + "/" + progress.total + " pkg:" + progress.boost.getApp().getPackageName() + " size:" + totalSize);
            }

            @Override
            public void onResult(List<HSBoost> boosts) {
                LogUtils.logEnd("clean residual junk onCompleted");
                // Reports the accumulated results and totalSize rather than the boosts argument.
                notifyCompleted(results, totalSize);
            }
        });
        task.execute();
    }

    protected void restartClean(final List<HSBoost> residualJunk) {
        this.residualJunk = residualJunk;
        cleanResidualJunk(residualJunk);
    }

    @Override
    public void start() {
        cleanResidualJunk(residualJunk);
    }

    public void cleanInMultiProcess(List<HSBoost> residualJunk) {
        this.residualJunk = residualJunk;
        // super.connect() runs before the service is checked; with no service, or when tryBegin
        // returns true, nothing else happens.
        super.connect();
        if (service != null && !tryBegin()) {
            try {
                service.deepCleanResidual(residualJunk, new IBoostListener.Stub() {
                    @Override
                    public void onProgress(int processed, int taskCount, HSBoost boost) {
                        notifyProgress(processed, taskCount, boost);
                    }

                    @Override
                    public void onCompleted(List<HSBoost> list, long totalSize) {
                        notifyCompleted(list, totalSize);
                    }
                });
            } catch (Exception e1) {
                LogUtils.log("err:" + e1.getMessage());
                // On failure, whatever results and totalSize hold so far are reported as the
                // completion.
                notifyCompleted(results, totalSize);
            }
        }
    }

    @Override
    protected void startOnConnect() {
        cleanResidualJunk(residualJunk);
    }
}
