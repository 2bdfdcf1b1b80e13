/*
 * Looks up the hidden storage-freeing method on the package manager by reflection in the
 * constructor. doInBackground requests the full size of the data partition, blocks until the
 * observer reports, and only then reports each given app. Apps are reported in list order,
 * whatever success flag the observer receives.
 */
package com.tormerio.clean.asynctask;

import android.content.pm.IPackageDataObserver;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Asks the system to free storage through the hidden freeStorageAndNotify call, then reports each
 * given app as freed and returns them.
 */
public class FreeStorageTask extends AppScanTask {

    /**
     * Stays null when the constructor gets a null list; the freeing call still runs, but no app is
     * reported.
     */
    private List<HSBoost> boosts = null;

    public FreeStorageTask(List<HSBoost> boosts, AppScanCallback callback) {
        super(callback);
        if (boosts != null) {
            this.boosts = boosts;
        }

        try {
            freeStorageMethod = packageManager.getClass().getMethod("freeStorageAndNotify",
                    long.class, IPackageDataObserver.class);
            freeStorageMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    protected Method freeStorageMethod;

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();

        final CountDownLatch latch = new CountDownLatch(1);

        // Requesting the whole data partition makes the system clear every app cache
        StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Casting before multiplying keeps the product in long; for example, 2,000,000 blocks of
        // 4,096 bytes is 8,192,000,000, which is past the int range.
        long totalSize = (long) stats.getBlockCount() * stats.getBlockSize();
        // Checked after the StatFs read. A failed lookup in the constructor makes the task return
        // an empty list without calling anything.
        if (freeStorageMethod == null) {
            return result;
        }

        try {
            freeStorageMethod.invoke(packageManager, totalSize, new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                    latch.countDown();
                }
            });
            // The wait has no timeout, and the latch count is one, so the task blocks until the
            // observer fires once.
            latch.await();
            for (int i = 0; boosts != null && i < boosts.size(); i++) {
                result.add(boosts.get(i));
                publishProgress(new ProgressInfo(i + 1, boosts.size(), boosts.get(i)));
            }
        } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

}
