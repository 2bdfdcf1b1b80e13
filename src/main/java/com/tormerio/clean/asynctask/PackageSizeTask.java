/*
 * Fills one app's record with its full package stats and its PackageInfo, then returns a list
 * holding that app. The stats come from the hidden size query, invoked by reflection and awaited
 * on a latch. The observer writes them into the stats field, which fetchPackageStats reads after
 * the wait.
 */
package com.tormerio.clean.asynctask;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PackageSizeTask extends AppScanTask {

    private HSBoost boost;
    /**
     * Written by the observer callback and read after latch.await, which orders the write before
     * the read. It is left unchanged when the query fails, so it stays null if the first query
     * fails.
     */
    private PackageStats stats;

    public PackageSizeTask(AppScanCallback callback, HSBoost boost) {
        super(callback);
        this.boost = boost;

        // getPackageSizeInfo is a hidden API, so it is looked up by reflection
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
        List<HSBoost> result = new ArrayList<>();

        if (!isCancelled()) {
            HSBoostApp app = boost.getApp();
            try {
                // Stats are set first, then package info. An exception from either step skips
                // adding the app, so the returned list is empty.
                app.setPackageStats(fetchPackageStats(boost));

                app.setPackageInfo(getPackageInfo(boost));

                result.add(boost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    protected Method getSizeMethod;

    private PackageInfo getPackageInfo(HSBoost boost) {
        PackageInfo packageInfo = null;
        try {
            // Flags of 0 ask for basic package info only; an unknown package name is caught and
            // yields null.
            packageInfo = packageManager.getPackageInfo(boost.getApp().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Any reflective failure, including a null getSizeMethod after a failed lookup, is printed,
     * and the current value of stats is returned.
     */
    private PackageStats fetchPackageStats(HSBoost boost) {
        try {
            final CountDownLatch latch = new CountDownLatch(1);

            getSizeMethod.invoke(packageManager, boost.getApp().getPackageName(), new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                        throws RemoteException {
                    if (succeeded) {
                        stats = pStats;
                    }
                    synchronized (latch) {
                        latch.countDown();
                    }

                }
            });

            latch.await();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stats;
    }
}
