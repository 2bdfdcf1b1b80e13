/*
 * Deletes the leftover files of the apps in the given list, skipping any package that is still
 * installed. Progress is published for each app whose deletion was attempted.
 */
package com.tormerio.clean.asynctask;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;

import java.util.ArrayList;
import java.util.List;

public class ResidualCleanTask extends AppScanTask {

    private List<HSBoost> boosts = null;

    public ResidualCleanTask(List<HSBoost> boosts, AppScanCallback callback) {
        super(callback);
        if (boosts != null) {
            this.boosts = boosts;
        }
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();
        // A null list from the constructor ends the task at once with an empty list.
        if (boosts == null) {
            return result;
        }

        int progress = 0;
        for (HSBoost boost : boosts) {
            if (isCancelled()) {
                return result;
            }

            try {
                // Files of apps that are still installed are skipped and not reported
                if (BoostUtils.isPackageInstalled(boost.getApp().getPackageName())) {
                    continue;
                }
                // A failed deletion is printed and still counted in progress.
                BoostUtils.deleteFileOrDirectory(boost.getApp().getResidualPath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            progress++;
            // The total is the full list size, while skipped apps add no progress; with 5 apps and
            // 2 of them installed, the last report is 3/5.
            publishProgress(new ProgressInfo(progress, boosts.size(), boost));
        }
        return result;
    }

}
