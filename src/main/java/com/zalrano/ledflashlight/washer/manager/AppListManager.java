/*
 * Keeps two app lists: the installed apps that have a launcher activity, and a set of package
 * names that is stored as a JSON array through WasherSettings. startLoading fills both on a
 * background thread, first by scanning the package manager and then by reading the stored set.
 * Each list field is volatile and is replaced by a new list rather than changed in place, so a
 * reader sees either the old list or the new one. Getters return those live lists, not copies.
 * NotificationMonitor calls isNotifyPackage to drop notifications from packages in the stored set.
 */
package com.zalrano.ledflashlight.washer.manager;

import com.tormerio.commons.utils.Logger;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.lockscreen.AppInfo2;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListManager {

    private static AppListManager instance = new AppListManager();
    private volatile List<String> packageNames = new ArrayList<String>();
    private volatile List<AppInfo2> installedApps = new ArrayList<>();
    private volatile List<String> notifyPackages = new ArrayList<>();
    PackageManager packageManager = HSApplication.getAppContext().getPackageManager();

    private AppListManager() {

    }

    public static AppListManager getInstance() {
        return instance;
    }


    /**
     * Returns null, not an empty list, when the query throws or matches nothing, so callers must
     * check for null. Otherwise it returns the matched activities in the order the package manager
     * reports them.
     */
    private static List<ActivityInfo> queryLauncherActivities(String packageName,
                                                              PackageManager pm) {
        List<ResolveInfo> resolveInfoList = null;
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setPackage(packageName);

        try {
            resolveInfoList = pm.queryIntentActivities(launcherIntent, 0);
        } catch (Exception e) {

            e.printStackTrace();
        }
        if (resolveInfoList == null || resolveInfoList.size() <= 0) {
            return null;
        }
        List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            activityInfos.add(resolveInfo.activityInfo);
        }

        return activityInfos;
    }


    /**
     * An empty string, JSON that fails to parse, or an empty array leaves the current set
     * unchanged. An element that can't be read as a string is skipped, and the rest are still
     * loaded. For example, the array with "a" and "b" yields a set of two names.
     */
    private void loadFromPrefs() {
        String json = WasherSettings.getNotificationFilterApps();
        if (!TextUtils.isEmpty(json)) {
            JSONArray arrays = null;
            try {
                arrays = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (arrays != null && arrays.length() > 0) {
                List<String> pkgs = new ArrayList<>();
                for (int i = 0; i < arrays.length(); i++) {
                    try {
                        pkgs.add(arrays.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyPackages = pkgs;
                Logger.log("init notify from pref size == " + pkgs.size());
            }
        }

    }

    /**
     * Writes the whole current set each time, so the stored copy always matches memory after a
     * call. An empty set is stored as an empty array.
     */
    private void saveToPrefs() {
        JSONArray array = new JSONArray();
        for (String pkg : notifyPackages) {
            array.put(pkg);
        }
        WasherSettings.setNotificationFilterApps(array.toString());
    }


    /**
     * The caller's list is copied, so later edits to it neither change the set nor bypass the
     * save.
     */
    public void setNotifyPackages(List<String> applist) {
        notifyPackages = new ArrayList<>(applist);
        saveToPrefs();
    }

    public boolean isNotifyPackage(String pkgName) {
        return notifyPackages.contains(pkgName);
    }

    /**
     * Both loads share one thread in this order, so the stored set is read only after the app scan
     * has finished or thrown.
     */
    public void startLoading() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadInstalledApps();
                loadFromPrefs();
            }
        }).start();
    }


    /**
     * Runs on the calling thread and can be slow: it makes one launcher query per installed
     * package, and the duplicate check on names is a linear search. A package is kept only if it
     * has at least one launcher activity, and the first activity found becomes its launch name.
     * Both fields are assigned only after the loop, so readers never see a half-built list.
     */
    public List<AppInfo2> loadInstalledApps() {
        List<ApplicationInfo> pkgInfos = packageManager.getInstalledApplications(0);


        Logger.warn("notification", "init Allapps == " + pkgInfos.size());
        List<AppInfo2> apps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ApplicationInfo pkgInfo : pkgInfos) {
            if (!names.contains(pkgInfo.packageName)) {
                List<ActivityInfo> activityInfos = queryLauncherActivities(pkgInfo.packageName, packageManager);
                if (activityInfos != null && activityInfos.size() > 0) {
                    AppInfo2 appInfo2 = new AppInfo2(pkgInfo, false);
                    appInfo2.setLaunchActivityName(activityInfos.get(0).name);
                    apps.add(appInfo2);
                    names.add(pkgInfo.packageName);
                }
            }
        }
        installedApps = apps;
        packageNames = names;

        Logger.warn("notification", "init Allappd == " + names.size());

        return apps;
    }


    public List<String> getPackageNames() {
        return packageNames;
    }

    public List<AppInfo2> getInstalledApps() {
        return installedApps;
    }

    public List<String> getNotifyPackages() {
        return notifyPackages;
    }

}
