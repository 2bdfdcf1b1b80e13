/*
 * Gets a list of apps from BoostUtils.getBoostAppsExcluding using the given package and excluded
 * names. It then queries each app's cache sizes through the hidden package-size call, one app at a
 * time, publishing progress after each. Each query blocks on its own one-count latch until the
 * observer answers, so apps are measured strictly in order.
 */
package com.tormerio.clean.asynctask;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InstalledAppScanTask extends AppScanTask {

    public InstalledAppScanTask(List<String> packageNames, List<String> excludedPackages, AppScanCallback callback) {
        super(callback);
        this.packageNames = packageNames;
        this.excludedPackages = excludedPackages;

        // A failed lookup is only logged. getSizeMethod then stays null and each fetchAppSize call
        // fails silently, so sizes keep their old values while the apps are still returned and
        // reported.
        try {
            getSizeMethod = packageManager.getClass().getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            getSizeMethod.setAccessible(true);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> array = new ArrayList<>();

        try {

            // Any exception here or in the loop ends the scan and returns the apps gathered so
            // far.
            List<HSBoost> list = BoostUtils.getBoostAppsExcluding(excludedPackages, packageNames);
            Logger.log("ScanTask: getInstalledAppForJunk," + list.size());
            int progress = 0;
            // Progress uses the list size as the total; for example, the third of eight apps
            // publishes 3/8.
            for (HSBoost mBoost : list) {
                if (isCancelled()) {
                    return array;
                }

                array.add(fetchAppSize(mBoost));

                progress++;
                publishProgress(new ProgressInfo(progress, list.size(), mBoost));
            }
        } catch (Exception e) {
        }

        return array;
    }


    private Method getSizeMethod;

    /**
     * Changes the given object in place and returns it. Only when the query succeeds does
     * cacheSize go to setDataSize and, above API level 11, externalCacheSize go to
     * setExternalCacheSize.
     */
    private HSBoost fetchAppSize(final HSBoost boost) {
        try {
            final CountDownLatch latch = new CountDownLatch(1);

            getSizeMethod.invoke(packageManager, boost.getApp().getPackageName(), new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                        throws RemoteException {
                    if (succeeded) {
                        boost.getApp().setDataSize(stats.cacheSize);
                        if (Build.VERSION.SDK_INT > 11) {
                            boost.getApp().setExternalCacheSize(stats.externalCacheSize);
                        }
                    }
                    synchronized (latch) {
                        latch.countDown();
                    }

                }
            });

            // The wait has no timeout, so the task keeps waiting until the observer is called.
            latch.await();

        } catch (Exception e) {
        }
        return boost;
    }

    /**
     * Set only by the constructor and passed straight to BoostUtils.
     */
    List<String> packageNames;
    List<String> excludedPackages;
}
