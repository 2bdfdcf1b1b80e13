/*
 * Measures one app's cache by calling the hidden package-size query through reflection and
 * blocking until its observer answers. It then returns a list holding that single app with its
 * sizes updated. The reflective method is looked up once in the constructor. doInBackground calls
 * fetchAppSize, which waits on a one-count latch that the observer releases.
 */
package com.tormerio.clean.asynctask;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppCacheSizeTask extends AppScanTask {

    private HSBoost boost;

    public AppCacheSizeTask(AppScanCallback callback, HSBoost boost) {
        super(callback);
        this.boost = boost;

        // If the lookup fails, getSizeMethod stays null. The later invoke then throws, the error
        // is swallowed, and the app is returned with its sizes unchanged.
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

        if (!isCancelled()) {
            try {

                array.add(fetchAppSize(boost));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    protected Method getSizeMethod;

    /**
     * Returns the same object it was given, changed in place; when the query reports failure,
     * neither cacheSize nor externalCacheSize is copied.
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

            // The wait has no timeout, so the task blocks until the observer is called.
            latch.await();

        } catch (Exception e) {
        }
        return boost;
    }
}
