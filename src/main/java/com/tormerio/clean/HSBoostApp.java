/*
 * A data holder that the cleaner's jobs fill in step by step. The constructors set the package
 * and, optionally, a first size or the residual-folder details; setters later add measured sizes,
 * pids and package details. The label is looked up lazily from the package manager and cached in
 * applicationName, which the residual constructor presets. getSize reports whichever byte count
 * the last job stored, so its meaning depends on the job that made the item. No field is
 * synchronized.
 */
package com.tormerio.clean;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.tormerio.app.framework.HSApplication;

/**
 * An app as the cleaner's jobs see it: its package, the bytes a job measured for it (memory,
 * cache or residual files), its processes, and the package details the app-info scan fills in.
 */
public class HSBoostApp {
    private final String packageName;
    private String applicationName;
    private long dataSize;
    private long externalCacheSize;
    private int[] pidArray;
    /**
     * -1 marks the pid as unknown until a job calls setMainPid.
     */
    private int mainPid = -1;
    private PackageInfo packageInfo;
    private PackageStats packageStats;
    private int fileCount;
    private int dirCount;
    /**
     * Set only by the residual constructor, so it stays null for other items.
     */
    private String residualPath;

    /** An app known by its package name only; its main pid is unknown (negative). */
    public HSBoostApp(String packageName) {
        this.packageName = packageName;
    }

    /** An app with a first data size in bytes (the running-app lists pass 0 before measuring). */
    public HSBoostApp(String packageName, int dataSize) {
        this(packageName);
        // The int widens to long; an item made with 0 reports 0 until setDataSize runs.
        this.dataSize = dataSize;
    }

    /** Residual files that an uninstalled app left in a folder of external storage. */
    public HSBoostApp(String packageName, long size, int fileCount, int dirCount, String appName, String residualPath) {
        this(packageName);
        this.dataSize = size;
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        // Presetting the name skips the package-manager lookup in getApplicationName, which would
        // give an empty string for a package that is no longer installed.
        this.applicationName = appName;
        this.residualPath = residualPath;
    }

    /** The package name. */
    public String getPackageName() {
        return packageName;
    }

    /** The app's label from the package manager, read once; "" for a package that is not installed. */
    public String getApplicationName() {
        // Null means not yet looked up. Both success and NameNotFoundException store a non-null
        // value, so the lookup runs at most once per object.
        if (applicationName == null) {
            try {
                PackageManager pm = HSApplication.getAppContext().getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                // loadLabel returns a CharSequence; String.valueOf turns it into the String that
                // is cached.
                applicationName = String.valueOf(info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                applicationName = "";
            }
        }
        return applicationName;
    }

    /** The bytes the last job measured: memory (PSS), cache, or the residual folder's size. */
    public long getSize() {
        return dataSize;
    }

    /** Sets the bytes a job measured for this app. */
    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    /** The app's external cache size in bytes, as the junk scan found it. */
    public long getExternalCacheSize() {
        return externalCacheSize;
    }

    /** Sets the app's external cache size in bytes. */
    public void setExternalCacheSize(long externalCacheSize) {
        this.externalCacheSize = externalCacheSize;
    }

    /** The pids of the app's running processes, or null when none were found. */
    public int[] getPidArray() {
        return pidArray;
    }

    /** Sets the pids of the app's running processes. */
    public void setPidArray(int[] pidArray) {
        // Keeps the caller's array itself, not a copy, so later changes to it show through
        // getPidArray.
        this.pidArray = pidArray;
    }

    /** The pid of the process named after the package; negative while unknown. */
    public int getMainPid() {
        return mainPid;
    }

    /** Sets the pid of the app's main process. */
    public void setMainPid(int mainPid) {
        this.mainPid = mainPid;
    }

    /** The package details the app-info scan read, or null. */
    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /** Sets the package details. */
    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /** The package sizes the app-info scan read, or null. */
    public PackageStats getPackageStats() {
        return packageStats;
    }

    /** Sets the package sizes. */
    public void setPackageStats(PackageStats packageStats) {
        this.packageStats = packageStats;
    }

    /** The folder of residual files, or null for an installed app. */
    public String getResidualPath() {
        return residualPath;
    }
}
