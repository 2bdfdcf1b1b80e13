/*
 * Passes a list of file paths either to DeleteFilesTask locally or to deepCleanFile on the
 * service. filePaths holds the last list, so connect and start run without arguments.
 * cleanFilePaths takes the remote route, while setFilePathsAndStart and setFilePathsAndRestart
 * take the local one. A null or empty list only logs a warning, and the job still runs with it.
 */
package com.tormerio.clean.model;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.IBoostListener;
import com.tormerio.clean.asynctask.DeleteFilesTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class FileCleanModel extends CleanModel {
    /**
     * Paths for either route; each setter replaces it outright.
     */
    List<String> filePaths;

    @Override
    public void connect() {
        if(filePaths == null || filePaths.size() == 0){
            LogUtils.warn("need set clean File Path list");
        }
        super.connect();
        // Skipped while unbound; the connect replayed after binding passes this check. A run that
        // is already active also skips the call.
        if (service != null && !tryBegin()) {
            try{
                service.deepCleanFile(filePaths, new IBoostListener.Stub() {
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
                // A failed remote call ends the run with the just-reset results, an empty list and
                // zero size.
                notifyCompleted(results, totalSize);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Sends the remote cancel only if the interface was already held when cancel began.
        if (service != null) {
            try {
                service.cancelDeepCleanFile();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    public void setFilePathsAndStart(List<String> filePaths) {
        this.filePaths = filePaths;
        start();
    }

    /**
     * startOnConnect only calls start, so this runs the local DeleteFilesTask, just like
     * setFilePathsAndStart.
     */
    public void setFilePathsAndRestart(List<String> filePaths) {
        this.filePaths = filePaths;
        startOnConnect();
    }

    @Override
    public void start() {
        // The run is claimed before the path check, so an empty list still sets running and starts
        // the task. This callback leaves finishedCount at the zero tryBegin set.
        if (!tryBegin()) {
            if(filePaths == null || filePaths.size() == 0){
                LogUtils.warn("need set clean File Path list");
            }
            LogUtils.logTaskStart("clean File");
            task = new DeleteFilesTask(filePaths, new AppScanTask.AppScanCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(ProgressInfo progressInfo) {
                    // Sums the deleted files' sizes and keeps them for the completion.
                    totalSize += progressInfo.boost.getFile().getSize();
                    results.add(progressInfo.boost);
                    notifyProgress(progressInfo.processed, progressInfo.total, progressInfo.boost);
                }

                @Override
                public void onResult(List<HSBoost> result) {
                    LogUtils.logTaskFinish("clean File onCompleted");
                    notifyCompleted(results,totalSize);
                }
            });
            task.execute();
        }
    }

    /**
     * Remote route: connect binds first if needed, then the replay calls deepCleanFile with these
     * paths.
     */
    public void cleanFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
        connect();
    }

    @Override
    protected void startOnConnect() {
        start();
    }
}
