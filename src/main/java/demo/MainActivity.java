/*
 * Demo activity whose public methods each take a View and drive one operation of a shared
 * CleanManager: app scans and cleans, file scans and file actions, residual scans and cleans, an
 * app status scan, and per-package force stop and cache clearing. Each action unregisters the
 * listener it built last time, builds a fresh one bound to its own TextView, registers it with one
 * manager model and then starts that model. App listeners show elapsed time and, guided by three
 * pending flags, report junk sizes, keep residual results or log package stats. File listeners
 * show elapsed time and keep the finished list. Results pass between actions through fields:
 * scannedBoosts feeds boostFile and deepCleanFile, and residualResults feeds deepCleanResidual, so
 * the matching scan must finish first.
 */
package demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.CleanManager;
import com.tormerio.clean.CleanManager.BoostListener;
import com.tormerio.clean.CleanManager.ScanCallback;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostFile;
import com.tormerio.clean.demo.R;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.clean.utils.LogUtils;
import com.tormerio.clean.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Timing displays bound in onCreate; each is passed to one listener factory call and then
     * shows that operation's elapsed milliseconds.
     */
    TextView scanMemoryText;
    TextView cleanMemoryText;

    TextView scanJunkText;
    TextView cleanJunkText;

    TextView deepScanMemoryText;
    TextView deepCleanMemoryText;
    TextView deepScanJunkText;
    TextView deepCleanJunkText;
    TextView scanFileText;
    TextView deepScanFileText;
    TextView boostFileText;
    TextView deepCleanFileText;
    TextView deepScanResidualText;
    TextView deepCleanResidualText;
    /**
     * Written only by a junk scan listener that finishes while sizeReportPending is set, showing
     * summed external cache sizes and summed app sizes.
     */
    private TextView externalJunkText;
    private TextView privateJunkText;
    private TextView deepCleanExternalCacheText;
    private TextView cleanExternalCacheText;

    /**
     * One listener per action, replaced on every run of that action after the old instance is
     * unregistered from the same model.
     */
    private BoostListener scanMemoryListener;
    private BoostListener deepScanMemoryListener;
    private BoostListener cleanMemoryListener;
    private BoostListener deepCleanMemoryListener;

    private BoostListener scanJunkListener;
    private BoostListener deepScanJunkListener;
    private BoostListener cleanJunkListener;
    private BoostListener deepCleanJunkListener;


    private BoostListener scanFileListener;
    private BoostListener deepScanFileListener;
    private BoostListener boostFileListener;
    private BoostListener deepCleanFileListener;

    private BoostListener deepScanResidualListener;
    private BoostListener scanResidualListener;
    private BoostListener deepCleanResidualListener;

    private BoostListener deepScanAppStatusListener;

    private BoostListener cleanExternalCacheListener;
    private BoostListener deepCleanExternalCacheListener;

    /**
     * Shared manager from getInstance; every action reaches its work through one of its model
     * fields.
     */
    private CleanManager cleaner = CleanManager.getInstance();
    /**
     * Replaced by whichever file listener finishes last; boostFile and deepCleanFile build their
     * path lists from it, so those lists are empty until a file operation has finished.
     */
    List<HSBoost> scannedBoosts = new ArrayList<>();
    /**
     * Set by deepScanResidual and cleared by that scan's listener when it finishes, at the same
     * moment residualResults receives the scan's list.
     */
    private boolean residualScanPending = false;
    /**
     * Set by both junk scans, so a junk scan listener handles it only when it finishes after one
     * of those actions.
     */
    private boolean sizeReportPending;
    /**
     * Input to deepCleanResidual; it stays the initial empty list until a residual deep scan
     * finishes with its flag still set.
     */
    private List<HSBoost> residualResults = new ArrayList<>();

    /**
     * Set only by deepScanAppStatus and cleared by that scan's listener once it has logged the
     * package stats.
     */
    private boolean packageStatsPending;
    private TextView deepAppStatusText;
    /**
     * Callbacks for the per-package actions, built by createPackageListener rather than the
     * BoostListener factories.
     */
    private ScanCallback forceStopListener;
    private ScanCallback clearCacheListener;

    /**
     * Builds a listener that shows the elapsed milliseconds in view when the operation finishes.
     * The clock starts when the listener is created, which each caller does just before starting
     * its operation. On finish, only the first pending flag that is set (size, then residual, then
     * package stats) is handled, and only by a listener of its own operation: the junk scans for
     * size, the residual deep scan and the app status deep scan. That flag is then cleared.
     */
    private BoostListener createAppListener(final TextView view) {
        final long startTime = System.currentTimeMillis();
        return new BoostListener() {
            @Override
            public void onFinished(List<HSBoost> boosts, long totalBoostSize) {
                // Boxed as Long only so toString can render it; a listener built at 1000 ms that
                // finishes at 1750 ms shows "750".
                final Long elapsedTime = System.currentTimeMillis() - startTime;
                view.setText(elapsedTime.toString());
                LogUtils.log("onCompleted:================" + boosts.size() + " dataSize:" + totalBoostSize + " thread:" + Thread.currentThread().getName());

                // The identity check against the current fields means a listener that has since
                // been replaced by a newer run no longer matches, so it cannot consume the flag.
                if (sizeReportPending && (this == scanJunkListener || this == deepScanJunkListener)) {
                    long privateSize = 0;
                    long externalSize = 0;
                    // Sums over every finished item: two apps of sizes 100 and 50 with external
                    // caches 10 and 0 show "private 150 byte" and "external 10 byte".
                    for (HSBoost boost: boosts) {
                        privateSize += boost.getApp().getSize();
                        externalSize += boost.getApp().getExternalCacheSize();
                    }
                    privateJunkText.setText("private " + privateSize + " byte");
                    externalJunkText.setText("external " + externalSize + " byte");
                    sizeReportPending = false;
                } else if (residualScanPending && this == deepScanResidualListener) {
                    // Keeps the list reference as received; deepCleanResidual later passes this
                    // same list to cleanInMultiProcess.
                    residualResults = boosts;
                    residualScanPending = false;
                    for (HSBoost boost : boosts) {
                        // Package name and size are concatenated with no separator between them.
                        LogUtils.logDebug(boost.getApp().getPackageName() + String.valueOf(boost.getApp().getSize()));
                    }
                } else if (packageStatsPending && this == deepScanAppStatusListener) {
                    packageStatsPending = false;
                    for (HSBoost boost : boosts) {
                        // Reads codeSize from each app's package stats, so this branch depends on
                        // the app status scan having filled getPackageStats.
                        LogUtils.logDebug(boost.getApp().getPackageName() + String.valueOf(boost.getApp().getPackageStats().codeSize));
                    }
                }
            }

            @Override
            public void onItemProcessed(int percent, int total, HSBoost boost) {
                // Called per app while the operation runs; percent and total are logged as a
                // fraction, along with the name of the thread that delivers the callback.
                LogUtils.log("processed:" + percent + "/" + total + " app:" + boost.getApp().getPackageName() + " size:" + boost.getApp().getSize() + " APP Name:[" + boost.getApp().getApplicationName() + "] thread:" + Thread.currentThread().getName());
            }
        };
    }

    /**
     * Builds a file listener that, like createAppListener, shows elapsed milliseconds in view, but
     * also stores the finished list in scannedBoosts and logs per-file details, adding APK
     * metadata when isValidApk is set and installed-app details when isInstalled is set.
     */
    private BoostListener createFileListener(final TextView view) {
        final long startTime = System.currentTimeMillis();
        return new BoostListener() {
            @Override
            public void onFinished(List<HSBoost> boosts, long totalBoostSize) {
                final Long elapsedTime = System.currentTimeMillis() - startTime;
                view.setText(elapsedTime.toString());
                // Replaces rather than merges: the most recently finished file operation,
                // including boostFile or deepCleanFile themselves, defines the paths the next file
                // action uses.
                scannedBoosts = boosts;
                LogUtils.log("onCompleted:================" + boosts.size() + " dataSize:" + totalBoostSize + " thread:" + Thread.currentThread().getName());
            }

            @Override
            public void onItemProcessed(int percent, int total, HSBoost boost) {
                HSBoostFile file = boost.getFile();

                LogUtils.log("processed:" + percent + "/" + total + " app:" + file.filePath + " ext:" + file.getFileExtension() + " size:" + file.getSize() + " thread:" + Thread.currentThread().getName());
                // The two blocks are independent, so a file that is both a valid APK and installed
                // logs both its APK versions and its installed versions.
                if (file.isValidApk) {
                    LogUtils.log("------------------------Valid APK------------------- ");
                    LogUtils.log("appFilePackageName:" + file.appFilePackageName + " versionName:" + file.appFileVersionName + " versionCode:" + file.appFileVersionCode + " labelFromAPK:" + file.getApplicationLabel());
                }
                if (file.isInstalled) {
                    LogUtils.log("----------------------- isInstalled -------------------- ");
                    LogUtils.log("isInstalled:" + file.isInstalled + " versionName:" + file.installedAppVersionName + " versionCode:" + file.installedAppVersionCode + " firstInstalledTime:" + file.firstInstalledTime + " lastUpdatedTime:" + file.lastUpdatedTime);

                }
                // Blank log entry separating one processed file from the next.
                LogUtils.log("");

            }
        };
    }

    /**
     * Builds the callback shared by forceStop and clearCache; errors and per-package progress are
     * only logged, while onStart also relaunches this app.
     */
    private ScanCallback createPackageListener() {
        final long startTime = System.currentTimeMillis();
        return new ScanCallback() {

            @Override
            public void onStart() {
                LogUtils.log("onCompleted:================");
                // The relaunch is tied to onStart, not to the last onProgress call.
                relaunchApp();
            }

            @Override
            public void onError(String error) {
                LogUtils.log("onFailed:================" + error);
            }

            @Override
            public void onProgress(int percent, int total, String packageName) {
                LogUtils.log("processed:" + percent + "/" + total + " pkgName:" + packageName);
            }
        };
    }

    /**
     * Starts this app's own launch intent from the application context; FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a non-activity context, and the other two flags bring the
     * task forward without a transition.
     */
    private void relaunchApp() {
        Intent i = HSApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(HSApplication.getAppContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HSApplication.getAppContext().startActivity(i);
    }

    /**
     * Returns true only when storage is available; otherwise it requests access with a null
     * argument and returns false, so the calling action does nothing and must be triggered again
     * later.
     */
    private boolean ensureStorageAccess() {
        if (!StorageUtils.isStorageAvailable()) {
            StorageUtils.getInstance().requestAccess(null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hands the paths of the last finished file results to storageModel.setFilePathsAndStart,
     * after registering a new listener that will itself overwrite scannedBoosts when it finishes.
     */
    public void boostFile(View view) {
        cleaner.storageModel.unregisterCallback(boostFileListener);
        boostFileListener = createFileListener(boostFileText);
        cleaner.storageModel.registerCallback(boostFileListener, null);

        ArrayList<String> filePaths = new ArrayList<>();
        // Assumes every item in scannedBoosts carries a file, which holds when the list came from
        // a file listener.
        for (HSBoost boost: scannedBoosts) {
            filePaths.add(boost.getFile().filePath);
        }
        cleaner.storageModel.setFilePathsAndStart(filePaths);
    }

    /**
     * Non-deep actions start their model directly, while the deep counterparts such as
     * deepCleanExternalCache call connect on the same model.
     */
    public void cleanExternalCache(View view) {
        cleaner.processModel.unregisterCallback(cleanExternalCacheListener);
        cleanExternalCacheListener = createAppListener(cleanExternalCacheText);
        cleaner.processModel.registerCallback(cleanExternalCacheListener, null);
        cleaner.processModel.start();
    }

    public void cleanJunk(View view) {
        cleaner.memoryModel.unregisterCallback(cleanJunkListener);
        cleanJunkListener = createAppListener(cleanJunkText);
        cleaner.memoryModel.registerCallback(cleanJunkListener, null);
        cleaner.memoryModel.start();
    }

    /**
     * Pairs with deepCleanMemory on scanModel, differing only in start versus connect and in how
     * the listener is registered.
     */
    public void cleanMemory(View view) {
        cleaner.scanModel.unregisterCallback(cleanMemoryListener);
        cleanMemoryListener = createAppListener(cleanMemoryText);
        // Unlike most actions, this one registers with the single-argument registerCallback.
        cleaner.scanModel.registerCallback(cleanMemoryListener);
        cleaner.scanModel.start();
    }

    /**
     * Collects package names from BoostUtils.getBoostAppsExcluding with both arguments null and
     * hands them to boostScanner.startCleaning; nothing is registered or started unless
     * ensureStorageAccess passes.
     */
    public void clearCache(View view) {
        if (ensureStorageAccess()) {
            cleaner.boostScanner.unregisterCallback(clearCacheListener);
            clearCacheListener = createPackageListener();
            cleaner.boostScanner.registerCallback(clearCacheListener, null);

            List<HSBoost> boostApps = BoostUtils.getBoostAppsExcluding(null, null);
            List<String> pkgs = new ArrayList<>();
            for (HSBoost boost: boostApps) {
                pkgs.add(boost.getApp().getPackageName());
            }
            cleaner.boostScanner.startCleaning(pkgs);
        }
    }

    /**
     * Same model and listener shape as cleanExternalCache, but the work is begun through connect
     * instead of start.
     */
    public void deepCleanExternalCache(View view) {
        cleaner.processModel.unregisterCallback(deepCleanExternalCacheListener);
        deepCleanExternalCacheListener = createAppListener(deepCleanExternalCacheText);
        cleaner.processModel.registerCallback(deepCleanExternalCacheListener, null);
        cleaner.processModel.connect();
    }

    /**
     * Sends the same path list that boostFile would build, but through cleanFilePaths.
     */
    public void deepCleanFile(View view) {
        cleaner.storageModel.unregisterCallback(deepCleanFileListener);
        deepCleanFileListener = createFileListener(deepCleanFileText);
        cleaner.storageModel.registerCallback(deepCleanFileListener, null);

        ArrayList<String> filePaths = new ArrayList<>();
        for (HSBoost boost: scannedBoosts) {
            filePaths.add(boost.getFile().filePath);
        }
        cleaner.storageModel.cleanFilePaths(filePaths);
    }

    public void deepCleanJunk(View view) {
        cleaner.memoryModel.unregisterCallback(deepCleanJunkListener);
        deepCleanJunkListener = createAppListener(deepCleanJunkText);
        cleaner.memoryModel.registerCallback(deepCleanJunkListener, null);
        cleaner.memoryModel.connect();
    }

    public void deepCleanMemory(View view) {
        cleaner.scanModel.unregisterCallback(deepCleanMemoryListener);
        deepCleanMemoryListener = createAppListener(deepCleanMemoryText);
        cleaner.scanModel.registerCallback(deepCleanMemoryListener, null);
        cleaner.scanModel.connect();
    }

    /**
     * Cleans whatever the last residual deep scan stored; if none has finished, the initial empty
     * list is passed.
     */
    public void deepCleanResidual(View view) {
        cleaner.notificationModel.unregisterCallback(deepCleanResidualListener);
        deepCleanResidualListener = createAppListener(deepCleanResidualText);
        cleaner.notificationModel.registerCallback(deepCleanResidualListener, null);
        cleaner.notificationModel.cleanInMultiProcess(residualResults);
    }

    public void deepScanAppStatus(View view) {
        // Set before the listener is created and the scan connected, so the flag is already true
        // whenever that listener finishes.
        packageStatsPending = true;
        cleaner.configModel.unregisterCallback(deepScanAppStatusListener);
        deepScanAppStatusListener = createAppListener(deepAppStatusText);
        cleaner.configModel.registerCallback(deepScanAppStatusListener, null);
        cleaner.configModel.connect();
    }

    /**
     * Scans from the external storage root, passing 4 and a single filter, "apk", and then waits
     * on scanFilesWhenReady instead of scanFiles.
     */
    public void deepScanFile(View view) {
        cleaner.mediaModel.unregisterCallback(deepScanFileListener);
        deepScanFileListener = createFileListener(deepScanFileText);
        cleaner.mediaModel.registerCallback(deepScanFileListener, null);
        ArrayList<String> suspiciousFilters = new ArrayList<>();
        suspiciousFilters.add("apk");
        cleaner.mediaModel.scanFilesWhenReady(Environment.getExternalStorageDirectory().getPath(), 4, suspiciousFilters);
    }

    public void deepScanJunk(View view) {
        sizeReportPending = true;
        cleaner.cacheModel.unregisterCallback(deepScanJunkListener);
        deepScanJunkListener = createAppListener(deepScanJunkText);

        cleaner.cacheModel.registerCallback(deepScanJunkListener, null);
        // Both path lists are empty here, whereas deepScanResidual passes null for the same two
        // parameters.
        cleaner.cacheModel.setPathsAndConnect(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Deep counterpart of scanMemory on residualModel, using connect and the two-argument
     * registerCallback.
     */
    public void deepScanMemory(View view) {
        cleaner.residualModel.unregisterCallback(deepScanMemoryListener);
        deepScanMemoryListener = createAppListener(deepScanMemoryText);
        cleaner.residualModel.registerCallback(deepScanMemoryListener, null);
        cleaner.residualModel.setPathsAndConnect(new ArrayList<String>(), new ArrayList<String>());
    }

    public void deepScanResidual(View view) {
        residualScanPending = true;
        cleaner.accessibilityModel.unregisterCallback(deepScanResidualListener);
        deepScanResidualListener = createAppListener(deepScanResidualText);
        cleaner.accessibilityModel.registerCallback(deepScanResidualListener, null);
        // Unlike the other setPathsAndConnect calls, both arguments are null.
        cleaner.accessibilityModel.setPathsAndConnect(null, null);
    }

    /**
     * Same flow as clearCache, but the package list comes from getBoostAppsFiltered and goes to
     * boostModel.
     */
    public void forceStop(View view) {
        if (ensureStorageAccess()) {
            cleaner.boostModel.unregisterCallback(forceStopListener);
            forceStopListener = createPackageListener();
            cleaner.boostModel.registerCallback(forceStopListener, null);

            List<HSBoost> boostApps = BoostUtils.getBoostAppsFiltered(null, null);
            List<String> pkgs = new ArrayList<>();
            for (HSBoost boost: boostApps) {
                pkgs.add(boost.getApp().getPackageName());
            }
            cleaner.boostModel.startCleaning(pkgs);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define every id looked up below; each found view is cast to TextView.
        setContentView(R.layout.activity_main);

        scanMemoryText = (TextView) findViewById(R.id.txt_scanMemory);
        cleanMemoryText = (TextView) findViewById(R.id.txt_cleanMemory);
        scanJunkText = (TextView) findViewById(R.id.txt_scanJunk);
        cleanJunkText = (TextView) findViewById(R.id.txt_cleanJunk);
        deepScanMemoryText = (TextView) findViewById(R.id.txt_deepScanMemory);
        deepCleanMemoryText = (TextView) findViewById(R.id.txt_deepCleanMemory);
        deepScanJunkText = (TextView) findViewById(R.id.txt_deepScanJunk);
        deepCleanJunkText = (TextView) findViewById(R.id.txt_deepCleanJunk);
        deepScanResidualText = (TextView) findViewById(R.id.txt_deepscanresidual);
        deepCleanResidualText = (TextView) findViewById(R.id.txt_deepCleanResidual);
        deepAppStatusText = (TextView) findViewById(R.id.txt_deepAppStatus);
        scanFileText = (TextView) findViewById(R.id.txt_scanFile);
        deepScanFileText = (TextView) findViewById(R.id.txt_deepScanFile);
        boostFileText = (TextView) findViewById(R.id.txt_boostFile);
        deepCleanFileText = (TextView) findViewById(R.id.txt_deepCleanFile);
        externalJunkText = (TextView) findViewById(R.id.txt_externalJunk);
        privateJunkText = (TextView) findViewById(R.id.txt_privateJunk);
        deepCleanExternalCacheText = (TextView) findViewById(R.id.txt_deepCleanExternalCache);
        cleanExternalCacheText = (TextView) findViewById(R.id.txt_cleanExternalCache);

        // Turns on the manager's logging once all views are bound.
        cleaner.setLogEnabled(true);
    }

    /**
     * Each call pairs a listener field with the model its action registered it on, for example
     * scanMemoryListener with residualModel and deepCleanResidualListener with notificationModel.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleaner.residualModel.unregisterCallback(scanMemoryListener);
        cleaner.scanModel.unregisterCallback(cleanMemoryListener);
        cleaner.cacheModel.unregisterCallback(scanJunkListener);
        cleaner.memoryModel.unregisterCallback(cleanJunkListener);
        cleaner.processModel.unregisterCallback(cleanExternalCacheListener);
        cleaner.mediaModel.unregisterCallback(scanFileListener);
        cleaner.storageModel.unregisterCallback(boostFileListener);
        cleaner.accessibilityModel.unregisterCallback(scanResidualListener);
        cleaner.boostScanner.unregisterCallback(clearCacheListener);
        cleaner.boostModel.unregisterCallback(forceStopListener);
        cleaner.configModel.unregisterCallback(deepScanAppStatusListener);
        cleaner.residualModel.unregisterCallback(deepScanMemoryListener);
        cleaner.scanModel.unregisterCallback(deepCleanMemoryListener);
        cleaner.cacheModel.unregisterCallback(deepScanJunkListener);
        cleaner.memoryModel.unregisterCallback(deepCleanJunkListener);
        cleaner.processModel.unregisterCallback(deepCleanExternalCacheListener);
        cleaner.mediaModel.unregisterCallback(deepScanFileListener);
        cleaner.storageModel.unregisterCallback(deepCleanFileListener);
        cleaner.accessibilityModel.unregisterCallback(deepScanResidualListener);
        cleaner.notificationModel.unregisterCallback(deepCleanResidualListener);
    }

    /**
     * Same scan as deepScanFile, from the same root with the same depth argument and filter, but
     * started through scanFiles.
     */
    public void scanFile(View view) {
        cleaner.mediaModel.unregisterCallback(scanFileListener);
        scanFileListener = createFileListener(scanFileText);
        cleaner.mediaModel.registerCallback(scanFileListener, null);
        ArrayList<String> suspiciousFilters = new ArrayList<>();
        suspiciousFilters.add("apk");
        cleaner.mediaModel.scanFiles(Environment.getExternalStorageDirectory().getPath(), 4, suspiciousFilters);
    }

    public void scanJunk(View view) {
        // Shares sizeReportPending with deepScanJunk, so whichever junk scan listener finishes
        // next consumes it.
        sizeReportPending = true;
        cleaner.cacheModel.unregisterCallback(scanJunkListener);
        scanJunkListener = createAppListener(scanJunkText);

        cleaner.cacheModel.registerCallback(scanJunkListener);
        // Both path lists are empty; the listener's timer started just above, when it was created.
        cleaner.cacheModel.setPathsAndStart(new ArrayList<String>(), new ArrayList<String>());
    }

    public void scanMemory(View view) {
        cleaner.residualModel.unregisterCallback(scanMemoryListener);
        scanMemoryListener = createAppListener(scanMemoryText);
        // Like scanJunk and cleanMemory, this uses the single-argument registerCallback.
        cleaner.residualModel.registerCallback(scanMemoryListener);
        cleaner.residualModel.setPathsAndStart(new ArrayList<String>(), new ArrayList<String>());
    }


}
