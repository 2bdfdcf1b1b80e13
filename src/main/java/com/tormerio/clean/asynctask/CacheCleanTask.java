/*
 * Walks a list of apps; for each one it records a size read from the app's cache directory,
 * deletes that directory, and reports progress. A failure on one app is printed and the loop moves
 * on.
 */
package com.tormerio.clean.asynctask;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheCleanTask extends AppScanTask {

    private List<HSBoost> boosts = null;

    public CacheCleanTask(List<HSBoost> boosts, AppScanCallback callback) {
        super(callback);
        if (boosts != null) {
            this.boosts = boosts;
        }
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();
        // A null list passed to the constructor leaves boosts null, so the task finishes at once
        // with an empty list.
        if (boosts == null) {
            return result;
        }

        int progress = 0;
        for (HSBoost boost : boosts) {
            if (isCancelled()) {
                return result;
            }

            try {
                File cacheDir = BoostUtils.getAppCacheDir(boost.getApp().getPackageName());
                // The first element of the array from getFileCountAndSize is stored before
                // deletion, since the directory is gone afterwards.
                boost.getApp().setExternalCacheSize(BoostUtils.getFileCountAndSize(cacheDir)[0]);
                BoostUtils.deleteFileOrDirectory(cacheDir.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Counted even when the app failed, so progress reaches boosts.size() unless the task
            // is cancelled; for example, 5 apps report 1/5 through 5/5.
            progress++;
            notifyProgress(new ProgressInfo(progress, boosts.size(), boost));
        }
        return result;
    }

}
