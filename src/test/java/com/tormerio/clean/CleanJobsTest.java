/*
 * Runs each CleanManager model twice under the parameterised runner: with deep false through its
 * local method, and with deep true through the method that goes via BoostService. setUp builds the
 * same device each time, with four installed apps (one of them a system app) and three running
 * processes. run() registers a Result listener, starts the chosen route and waits until onFinished
 * has stored the list. It then checks that one progress item arrived per listed entry. Each test
 * goes on to check the packages, the total size and side effects such as killed processes or
 * deleted files.
 */
package com.tormerio.clean;

import com.tormerio.clean.application.CleanApplication;
import com.tormerio.clean.model.CleanModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.tormerio.clean.CleanDevice.file;
import static com.tormerio.clean.CleanDevice.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job of CleanManager as the demo starts it, on its local route and through the bound
 * BoostService (deep = true), with results computed from the apps and files on the device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = CleanApplication.class, shadows = {CleanDevice.MemoryShadow.class, CleanDevice.StorageShadow.class})
public class CleanJobsTest {
    // Chooses the route in run(): true runs the service-side Runnable, false the local one.
    private final boolean deep;
    private final CleanManager cleaner = CleanManager.getInstance();

    @Parameters(name = "deep={0}")
    public static List<Object[]> routes() {
        // Two parameter sets, so each test runs once per route, named deep=false or deep=true.
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    public CleanJobsTest(boolean deep) {
        this.deep = deep;
    }

    /** What a listener got: the progress items, then the final list and size. */
    static class Result implements CleanManager.BoostListener {
        final List<HSBoost> items = new ArrayList<>();
        List<HSBoost> list;
        /**
         * Stays -1, and list stays null, until onFinished runs; run() waits on list becoming
         * non-null.
         */
        long size = -1;

        @Override
        public void onItemProcessed(int progress, int total, HSBoost item) {
            items.add(item);
        }

        @Override
        public void onFinished(List<HSBoost> scanned, long size) {
            // Copied so the test keeps its own list whatever the caller later does with scanned.
            this.list = new ArrayList<>(scanned);
            this.size = size;
        }

        List<String> packages() {
            List<String> names = new ArrayList<>();
            for (HSBoost boost : list) {
                names.add(boost.getApp().getPackageName());
            }
            Collections.sort(names);
            return names;
        }

        HSBoostApp app(String pkg) {
            for (HSBoost boost : list) {
                if (boost.getApp().getPackageName().equals(pkg)) {
                    return boost.getApp();
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        CleanDevice.setUp();
        // Bound before any job runs, so the deep route can reach the real BoostService.
        CleanDevice.bindBoostService();
        // Alpha has 1000 internal and 300 external cache bytes, Beta has 2000 internal, Notes has
        // none, and System carries FLAG_SYSTEM.
        install("com.example.alpha", "Alpha", 1000, 300, 0);
        install("com.example.beta", "Beta", 2000, 0, 0);
        install("com.example.notes", "Notes", 0, 0, 0);
        install("com.android.sys", "System", 0, 0, android.content.pm.ApplicationInfo.FLAG_SYSTEM);
        // Alpha runs as pid 101 with 1000 KB, Beta as 102 with 2000 KB and System as 104 with 700
        // KB; Notes does not run.
        CleanDevice.run("com.example.alpha", 101, 1000);
        CleanDevice.run("com.example.beta", 102, 2000);
        CleanDevice.run("com.android.sys", 104, 700);
    }

    private Result run(CleanModel model, Runnable local, Runnable service) throws Exception {
        final Result result = new Result();
        model.registerCallback(result);
        (deep ? service : local).run();
        CleanDevice.await(() -> result.list != null);
        // One onItemProcessed call must arrive per final entry; a job that reports more or fewer
        // items fails here.
        assertEquals(result.list.size(), result.items.size());
        return result;
    }

    @Test
    public void aRunAfterRemovingTheFinishedListenerIsNotCancelled() throws Exception {
        // After the first listener is unregistered, a second run of the same model must still
        // reach onFinished and list the same packages.
        Result first = run(cleaner.processModel, cleaner.processModel::start, cleaner.processModel::connect);
        cleaner.processModel.unregisterCallback(first);
        Result second = run(cleaner.processModel, cleaner.processModel::start, cleaner.processModel::connect);
        assertEquals(first.packages(), second.packages());
    }

    @Test
    public void memoryScanMeasuresRunningAppsButTheExcluded() throws Exception {
        final List<String> excluded = Collections.singletonList("com.example.beta");
        Result r = run(cleaner.residualModel,
                () -> cleaner.residualModel.setPathsAndStart(new ArrayList<String>(), excluded),
                () -> cleaner.residualModel.setPathsAndConnect(new ArrayList<String>(), excluded));
        // Beta is excluded and the system process is not listed, which leaves Alpha: 1000 KB, or
        // 1000 * 1024 bytes.
        assertEquals(Collections.singletonList("com.example.alpha"), r.packages());
        assertEquals(1000 * 1024L, r.size);
    }

    @Test
    public void memoryCleanKillsRunningApps() throws Exception {
        Result r = run(cleaner.scanModel, cleaner.scanModel::start, cleaner.scanModel::connect);
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), r.packages());
        // Alpha and Beta give (1000 + 2000) KB in bytes; pids 101 and 102 are killed and the
        // system pid 104 is not.
        assertEquals((1000 + 2000) * 1024L, r.size);
        assertTrue(ShadowProcess.wasKilled(101) && ShadowProcess.wasKilled(102));
        assertFalse(ShadowProcess.wasKilled(104));
    }

    @Test
    public void junkScanReadsCacheSizesButTheExcluded() throws Exception {
        final List<String> excluded = Collections.singletonList("com.example.beta");
        Result r = run(cleaner.cacheModel,
                () -> cleaner.cacheModel.setPathsAndStart(new ArrayList<String>(), excluded),
                () -> cleaner.cacheModel.setPathsAndConnect(new ArrayList<String>(), excluded));
        // Every installed app except the excluded Beta is listed, the system app included. The
        // size 1000 is Alpha's internal cache alone, since Notes and System add 0; Alpha's 300
        // external bytes are kept separately on its entry.
        assertEquals(Arrays.asList("com.android.sys", "com.example.alpha", "com.example.notes"), r.packages());
        assertEquals(1000, r.size);
        assertEquals(300, r.app("com.example.alpha").getExternalCacheSize());
    }

    @Test
    public void junkCleanFreesAndReportsTheScannedJunk() throws Exception {
        final List<HSBoost> junk = new ArrayList<>();
        for (String pkg : new String[]{"com.example.alpha", "com.example.beta"}) {
            HSBoost boost = new HSBoost(new HSBoostApp(pkg));
            // These data sizes are what the clean reports back: 1000 + 2000 = 3000.
            boost.getApp().setDataSize(pkg.endsWith("alpha") ? 1000 : 2000);
            junk.add(boost);
        }
        Result r = run(cleaner.memoryModel,
                () -> cleaner.memoryModel.cleanJunk(junk),
                () -> cleaner.memoryModel.cleanJunkOnService(junk));
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), r.packages());
        assertEquals(3000, r.size);
        // Shows that the job reached freeStorageAndNotify, which StorageShadow answers at once.
        assertTrue(CleanDevice.storageFreed);
    }

    @Test
    public void externalCacheCleanDeletesEachAppsCacheFolder() throws Exception {
        // 300 bytes in Alpha's external cache folder are the only external cache on disk, so the
        // reported size is 300.
        File cache = file("Android/data/com.example.alpha/cache/img.tmp", 300);
        Result r = run(cleaner.processModel, cleaner.processModel::start, cleaner.processModel::connect);
        // Checks only that Alpha and Beta are among the listed apps.
        assertTrue(r.packages().containsAll(Arrays.asList("com.example.alpha", "com.example.beta")));
        assertEquals(300, r.size);
        assertFalse(cache.exists());
    }

    @Test
    public void residualScanFindsFoldersOfUninstalledApps() throws Exception {
        // OldGame and PhotoEditor are listed as com.example.oldgame and com.example.photoeditor.
        // Notes, which matches the installed Notes app, and Music are not listed.
        file("OldGame/save.dat", 500);
        file("PhotoEditor/cache/a.jpg", 200);
        file("Notes/n.txt", 100);
        file("Music/song.mp3", 50);
        Result r = run(cleaner.accessibilityModel, cleaner.accessibilityModel::start,
                () -> cleaner.accessibilityModel.setPathsAndConnect(null, null));
        assertEquals(Arrays.asList("com.example.oldgame", "com.example.photoeditor"), r.packages());
        HSBoostApp oldGame = r.app("com.example.oldgame");
        // The size is the folder's bytes, 500 for its one file, and the name reads Old Game for
        // the OldGame folder.
        assertEquals(500, oldGame.getSize());
        assertEquals("Old Game", oldGame.getApplicationName());
        assertEquals(new File(CleanDevice.SDCARD, "OldGame").getPath(), oldGame.getResidualPath());
    }

    @Test
    public void residualCleanDeletesFoldersOfUninstalledAppsOnly() throws Exception {
        File oldGame = file("OldGame/save.dat", 500).getParentFile();
        File notes = file("Notes/n.txt", 100).getParentFile();
        // Both entries go to the clean, but only the OldGame folder is deleted and reported (500
        // bytes); the folder of the installed Notes app stays.
        final List<HSBoost> residual = Arrays.asList(
                new HSBoost(new HSBoostApp("com.example.oldgame", 500, 1, 1, "Old Game", oldGame.getPath())),
                new HSBoost(new HSBoostApp("com.example.notes", 100, 1, 1, "Notes", notes.getPath())));
        Result r = run(cleaner.notificationModel,
                () -> cleaner.notificationModel.cleanResidualJunk(residual),
                () -> cleaner.notificationModel.cleanInMultiProcess(residual));
        assertEquals(Collections.singletonList("com.example.oldgame"), r.packages());
        assertEquals(500, r.size);
        assertFalse(oldGame.exists());
        assertTrue(notes.exists());
    }

    @Test
    public void fileScanListsFilesWithTheExtensions() throws Exception {
        final File apk = file("Download/game.apk", 50);
        file("Download/readme.txt", 10);
        final List<String> extensions = Collections.singletonList("apk");
        Result r = run(cleaner.mediaModel,
                () -> cleaner.mediaModel.scanFiles(CleanDevice.SDCARD.getPath(), 4, extensions),
                () -> cleaner.mediaModel.scanFilesWhenReady(CleanDevice.SDCARD.getPath(), 4, extensions));
        // Only game.apk has the apk extension, so readme.txt is skipped and the size is 50.
        assertEquals(1, r.list.size());
        assertEquals(apk.getPath(), r.list.get(0).getFile().filePath);
        assertEquals(50, r.size);
    }

    @Test
    public void fileCleanDeletesTheFilesAndNamesThem() throws Exception {
        final File apk = file("Download/game.apk", 50);
        // The second path names a file that was never written; it does not appear in the result,
        // so only the 50-byte apk is reported.
        final List<String> paths = Arrays.asList(apk.getPath(), new File(CleanDevice.SDCARD, "gone.apk").getPath());
        Result r = run(cleaner.storageModel,
                () -> cleaner.storageModel.setFilePathsAndStart(paths),
                () -> cleaner.storageModel.cleanFilePaths(paths));
        assertEquals(1, r.list.size());
        assertEquals(apk.getPath(), r.list.get(0).getFile().filePath);
        assertEquals(50, r.size);
        assertFalse(apk.exists());
    }

    @Test
    public void appInfoScanReadsEachUserAppsPackage() throws Exception {
        Result r = run(cleaner.configModel, cleaner.configModel::start, cleaner.configModel::connect);
        // The system app is left out, so the three user apps are listed, each with its package
        // stats and PackageInfo.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.notes"), r.packages());
        HSBoostApp alpha = r.app("com.example.alpha");
        assertEquals(1000, alpha.getPackageStats().cacheSize);
        assertNotNull(alpha.getPackageInfo());
    }
}
