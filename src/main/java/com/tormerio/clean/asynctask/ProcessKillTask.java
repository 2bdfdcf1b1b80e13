/*
 * Stops running apps one by one. For each app it fills in memory use when none is recorded, calls
 * killBackgroundProcesses and restartPackage on ActivityManager through reflection, kills each
 * recorded pid, and publishes progress. When no list is given, it builds one through
 * BoostUtils.getBoostAppsFiltered from the excluded and package names set on the task. Those
 * setters must therefore be called before the task runs. Cancellation is checked before each app.
 */
package com.tormerio.clean.asynctask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProcessKillTask extends AppScanTask {

    private List<HSBoost> boosts = null;
    private List<String> packageNames;
    private List<String> excludedNames;
    private ActivityManager activityManager;

    public ProcessKillTask(List<HSBoost> boosts, AppScanCallback callback) {
        super(callback);
        if (boosts != null) {
            this.boosts = boosts;
        }

        Context context = HSApplication.getAppContext();
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Asks ActivityManager for the memory info of all the app's pids but uses only the first
     * entry. getTotalPss is in kilobytes, so 2,048 becomes 2,097,152 bytes. An empty pid array
     * makes memInfo[0] throw.
     */
    private long getMemoryUsage(HSBoost boost) {
        Context context = HSApplication.getAppContext();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memInfo = am
                .getProcessMemoryInfo(boost.getApp().getPidArray());
        return memInfo[0].getTotalPss() * 1024;
    }

    /**
     * Errors from the reflective call are swallowed, so one unavailable method stops neither the
     * other call nor the loop.
     */
    private void invokeKill(Method method, String packageName) {
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(activityManager, packageName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looked up again for every app. Returns null when the method is not found, which invokeKill
     * treats as doing nothing.
     */
    private Method findKillMethod() {
        Method method = null;
        try {
            method = activityManager.getClass().getMethod("killBackgroundProcesses",
                    String.class);
        } catch (Exception e) {
        }
        return method;
    }

    private Method findRestartMethod() {
        Method method = null;
        try {
            method = activityManager.getClass().getMethod("restartPackage", String.class);
        } catch (Exception e) {
        }
        return method;
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();
        // Any exception ends the loop and returns the apps handled so far.
        try {

            // A null or empty list from the constructor means the running apps are fetched here
            // instead.
            if (boosts == null || boosts.size() == 0) {
                boosts = BoostUtils.getBoostAppsFiltered(excludedNames, packageNames);
                Logger.log("doInBackground getRunningAppForMemory:" + boosts.size());
            }

            Logger.log("doInBackground:" + boosts.size());
            int progress = 0;
            for (HSBoost boost : boosts) {
                if (isCancelled()) {
                    return result;
                }

                // Only apps with a recorded size of 0 are measured, so sizes set by an earlier
                // scan are kept.
                if (boost.getApp().getSize() == 0) {
                    long memUsage = getMemoryUsage(boost);
                    boost.getApp().setDataSize(memUsage);
                    Logger.log("package: " + boost.getApp().getPackageName() + " memory:" + boost.getApp().getSize());
                }

                String packageName = boost.getApp().getPackageName();

                // Both methods are tried first; each pid is then killed directly with
                // Process.killProcess.
                invokeKill(findKillMethod(), packageName);
                invokeKill(findRestartMethod(), packageName);

                // A null pid array skips the direct kills, but the app is still added and
                // reported.
                if (boost.getApp().getPidArray() != null) {
                    for (int pid : boost.getApp().getPidArray()) {
                        Process.killProcess(pid);
                    }
                }

                result.add(boost);

                progress++;
                publishProgress(new ProgressInfo(progress, boosts.size(), boost));
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }

    public void setExcludedNames(List<String> excludedNames) {
        this.excludedNames = excludedNames;
    }

}
