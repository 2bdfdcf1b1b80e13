/*
 * Fakes the device state that the cleaner jobs read. Packages with cache sizes go in through the
 * shadow package manager, running processes carry a memory figure, and files live under one
 * external storage folder. The process list and the PSS map are static so that MemoryShadow can
 * answer from what run() stored, and storageFreed records StorageShadow's calls. setUp() clears
 * all of these and must come first in each test. bindBoostService hands the real BoostService
 * binder to bind calls, and await polls the main looper until a job's condition holds.
 */
package com.tormerio.clean;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Debug;
import android.os.Looper;
import android.os.RemoteException;

import com.tormerio.clean.service.BoostService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric device the cleaner's tests run on: installed and running apps, a fixed external
 * storage folder (the cleaner keeps its paths in statics), the bound BoostService, and the two
 * system calls whose Robolectric shadows never answer (process memory, freeing storage).
 */
public class CleanDevice {
    /** External storage, the same folder for every test. */
    public static final File SDCARD = new File("target/cleaner-sdcard").getAbsoluteFile();

    /**
     * PSS in kilobytes by pid, filled by run() and read by MemoryShadow; a pid missing from the
     * map reads as 0.
     */
    private static final Map<Integer, Integer> PSS_KB = new HashMap<>();
    /**
     * The whole list is handed to the shadow ActivityManager on every run() call, so processes
     * accumulate over a test.
     */
    private static final List<ActivityManager.RunningAppProcessInfo> PROCESSES = new ArrayList<>();
    /** Whether freeStorageAndNotify was called. */
    public static boolean storageFreed;

    /** Empties external storage and the running apps; call first in each test. */
    public static Application setUp() throws IOException {
        // Deletes the previous test's files, then recreates the folder; mkdirs also covers the
        // first run, when the folder does not exist yet.
        deleteAll(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        PSS_KB.clear();
        PROCESSES.clear();
        storageFreed = false;
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with its cache sizes; flags may hold ApplicationInfo.FLAG_SYSTEM. */
    public static void install(String pkg, String label, long cacheSize, long externalCacheSize, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = 1000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_INSTALLED is always added, so the app counts as installed whatever flags the caller
        // passes.
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cacheSize;
        stats.externalCacheSize = externalCacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    /** Starts a process of the app with this memory use. */
    public static void run(String process, int pid, int pssKb) {
        // Only the process name and pid are set; the package list is null.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(process, pid, null);
        PROCESSES.add(info);
        PSS_KB.put(pid, pssKb);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(PROCESSES);
    }

    /** Writes a file of size bytes under external storage. */
    public static File file(String relativePath, int size) throws IOException {
        File file = new File(SDCARD, relativePath);
        // Creates missing parent folders so nested paths such as an app's cache folder work; the
        // file holds size zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Lets bindService hand over the real BoostService's binder. */
    public static void bindBoostService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                Robolectric.setupService(BoostService.class).onBind(null));
    }

    /** Runs the main looper until done says so, for at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The 10 s limit uses wall-clock time, not looper time. Each pass runs the main looper's
        // pending work, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("job did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static void deleteAll(File file) {
        // Deletes depth-first, children before their folder. listFiles returns null for a plain
        // file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** The system's memory figures for the processes that {@link #run} started. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /** One MemoryInfo per pid with its PSS. */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // The value goes into otherPss, which counts toward getTotalPss, so a total reads
                // the figure given to run(); unknown pids get 0.
                infos[i].otherPss = PSS_KB.containsKey(pids[i]) ? PSS_KB.get(pids[i]) : 0;
            }
            return infos;
        }
    }

    /** The system's answer to freeStorageAndNotify: it frees and reports back. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class StorageShadow extends ShadowApplicationPackageManager {
        /** Records the request and answers the observer. */
        @Implementation
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            storageFreed = true;
            try {
                // Reports success at once with a null package name, so the caller's completion
                // path runs inside this call.
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
