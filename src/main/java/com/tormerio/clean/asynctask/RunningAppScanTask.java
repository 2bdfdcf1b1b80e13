/*
 * Builds the list of running apps from BoostUtils.getBoostAppsFiltered with the given excluded and
 * package names. It then measures each app's memory, stores it as the app's data size, and
 * publishes progress per app.
 */
package com.tormerio.clean.asynctask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RunningAppScanTask extends AppScanTask {


    List<String> packageNames;
    List<String> excludedPackages;

    public RunningAppScanTask(List<String> packageNames, List<String> excludedPackages, AppScanCallback callback) {
        super(callback);
        this.packageNames = packageNames;
        this.excludedPackages = excludedPackages;
    }

    /**
     * Uses only the first entry of the memory info for the app's pids. Total PSS comes in
     * kilobytes and is multiplied by 1024 to give bytes; for example, 512 becomes 524,288.
     */
    private long getMemoryUsage(HSBoost boost) {
        Context context = HSApplication.getAppContext();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memInfo = am
                .getProcessMemoryInfo(boost.getApp().getPidArray());
        return memInfo[0].getTotalPss() * 1024;
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();
        // Any exception, such as one from an app with an empty pid array, ends the scan and
        // returns the apps measured up to that point.
        try {

            List<HSBoost> list = BoostUtils.getBoostAppsFiltered(excludedPackages, packageNames);
            Logger.log("ScanTask: getRunningAppForMemory," + list.size());
            int progress = 0;
            // Cancellation is checked before each app, and the apps measured so far are returned.
            for (HSBoost boost : list) {
                if (isCancelled()) {
                    return result;
                }

                long memUsage = getMemoryUsage(boost);
                boost.getApp().setDataSize(memUsage);

                result.add(boost);

                progress++;
                publishProgress(new ProgressInfo(progress, list.size(), boost));
            }

        } catch (Exception e) {
        }
        return result;
    }
}
