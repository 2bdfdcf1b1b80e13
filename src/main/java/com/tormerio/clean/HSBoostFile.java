/*
 * Built from a File, it records the path and size at once. For a name ending in .apk, in any case,
 * it asks the package manager to parse the archive. Only if parsing succeeds are the public apk
 * fields filled and the installed package looked up. The parsed PackageInfo is kept so
 * getApplicationLabel can load the label later. The no-argument constructor leaves every field at
 * its default.
 */
package com.tormerio.clean;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.HSApplication;

import java.io.File;

/**
 * A file that the file scan found or the file clean deleted. For an .apk file it also holds what
 * the archive says about its app and whether (and in which version) that app is installed.
 */
public class HSBoostFile {
    /** The file's absolute path, or null for an empty item. */
    public String filePath;
    /** True when the file is an .apk the package manager can read. */
    public boolean isValidApk;
    /** The package name the .apk declares. */
    public String appFilePackageName;
    /** The version name the .apk declares. */
    public String appFileVersionName;
    /** The version code the .apk declares. */
    public int appFileVersionCode;
    /** True when the .apk's package is installed on the device. */
    public boolean isInstalled;
    /** The installed package's version name. */
    public String installedAppVersionName;
    /** The installed package's version code. */
    public int installedAppVersionCode;
    /** When the installed package was first installed, in ms. */
    public long firstInstalledTime;
    /** When the installed package was last updated, in ms. */
    public long lastUpdatedTime;

    private long size;
    private PackageInfo archiveInfo;

    /** An item that names no file. */
    public HSBoostFile() {
    }

    /** Reads the file's path and size, and for an .apk its package and the installed version. */
    public HSBoostFile(File file) {
        filePath = file.getAbsolutePath();
        // Read once here; getSize never rereads the file, so it reports the size at construction.
        size = file.length();
        // Compared ignoring case, so APK and Apk count as well; a name without a dot gives null,
        // which equalsIgnoreCase treats as no match.
        if (!"apk".equalsIgnoreCase(getFileExtension())) {
            return;
        }
        PackageManager pm = HSApplication.getAppContext().getPackageManager();
        archiveInfo = pm.getPackageArchiveInfo(filePath, 0);
        // Null when the package manager cannot parse the file; isValidApk then stays false and the
        // other apk fields stay unset.
        if (archiveInfo == null) {
            return;
        }
        isValidApk = true;
        appFilePackageName = archiveInfo.packageName;
        appFileVersionName = archiveInfo.versionName;
        appFileVersionCode = archiveInfo.versionCode;
        try {
            PackageInfo installed = pm.getPackageInfo(appFilePackageName, 0);
            isInstalled = true;
            installedAppVersionName = installed.versionName;
            installedAppVersionCode = installed.versionCode;
            firstInstalledTime = installed.firstInstallTime;
            lastUpdatedTime = installed.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed leaves the installed-version fields at 0 or null.
            isInstalled = false;
        }
    }

    /** The file's size in bytes when this item was made. */
    public long getSize() {
        return size;
    }

    /** The part of the file name after its last dot, or null when there is none. */
    public String getFileExtension() {
        if (filePath == null) {
            return null;
        }
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        // Examples: a.tar.gz gives gz, .nomedia gives nomedia, and README gives null.
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /** The app label an .apk declares, or null for any other file. */
    public String getApplicationLabel() {
        if (archiveInfo == null || archiveInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo info = archiveInfo.applicationInfo;
        // Pointing both source paths at the file lets loadLabel read the label resources from the
        // archive itself.
        info.sourceDir = filePath;
        info.publicSourceDir = filePath;
        return String.valueOf(info.loadLabel(HSApplication.getAppContext().getPackageManager()));
    }
}
