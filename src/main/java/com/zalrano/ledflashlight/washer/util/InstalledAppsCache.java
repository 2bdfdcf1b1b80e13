/*
 * Keeps the list of installed applications, fetched on a background thread whenever an instance is
 * built, including the eager singleton, and answers whether any given package name is installed.
 * Until the fetch finishes, or if it throws, the list stays null and every conflict check returns
 * false; calling loadInstalledApps again replaces the list.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bravoria.util.AsyncExecutor;
import com.tormerio.app.framework.HSApplication;

import java.util.List;

public class InstalledAppsCache {

    private static InstalledAppsCache instance = new InstalledAppsCache();
    private List<ApplicationInfo> installedApps;

    public InstalledAppsCache() {
        loadInstalledApps();
    }

    public static InstalledAppsCache getInstance() {
        return instance;
    }

    public boolean hasConflictApp(List<String> packageNames) {
        if (packageNames == null) {
            return false;
        }
        if (installedApps == null) {
            return false;
        }
        // The nested scan costs installed times requested comparisons; TextUtils.equals lets a
        // null entry in packageNames simply never match.
        for (ApplicationInfo info : installedApps) {
            String packageName = info.packageName;
            for (String singleApp : packageNames) {
                if (TextUtils.equals(singleApp, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadInstalledApps() {
        AsyncExecutor.execute(new Runnable() {
            public void run() {
                try {
                    PackageManager pkgManager = HSApplication.getAppContext().getPackageManager();
                    installedApps = pkgManager.getInstalledApplications(0);
                    Logger.log("Fetch install apps :" + (installedApps != null ? installedApps.size() : "NULL"));
                } catch (Exception e) {

                }
            }
        });
    }
}
