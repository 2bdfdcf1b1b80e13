/*
 * Collects candidate apps for a boost or clean feature, plus file-system helpers around them.
 * Running apps come either from running services plus a separate process list (API 21 and up) or
 * from running app processes (older releases). Each group, keyed by package or process name,
 * becomes an HSBoost with a main pid and all its pids. Installed apps come from PackageManager.
 * Every listing goes through isValidBoostTarget, and the filtered variants add substring keyword
 * exclusion and a system-app test whose method depends on the device name. The rest resolves cache
 * paths, deletes files recursively, totals size and counts, checks installs and builds a suffixed
 * MD5 hex string.
 */
package com.tormerio.clean.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.tormerio.clean.utils.processes.models.AndroidAppProcess;
import com.tormerio.commons.utils.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BoostUtils {


    /**
     * Base is the external storage directory, so cache dirs resolve to
     * <base>/Android/data/<pkg>/cache.
     */
    private static final File androidDataDir;
    static {
        // Runs once at class load, so the base directory is fixed for the life of the process even
        // if external storage changes later.
        final File externalDir = Environment.getExternalStorageDirectory();
        androidDataDir = new File(new File(externalDir, "Android"), "data");
    }

    /**
     * Only builds the path and never checks that it exists. For example, "com.a" resolves to
     * <external>/Android/data/com.a/cache.
     */
    public static File getAppCacheDir(String pkg) {
        final File packageDir = new File(androidDataDir, pkg);
        return new File(packageDir, "cache");
    }

    /**
     * The dir argument is the name of an environment variable, not a path. Its value is used when
     * it is set, and the fallback path is used only when the variable is absent.
     */
    public static File resolveEnvFile(String dir, String pathIfNotDefined) {
        final String path = System.getenv(dir);
        if (path == null) {
            return new File(pathIfNotDefined);
        } else {
            return new File(path);
        }
    }

    ///////////////////////////////for 5.0

    public static List<HSBoost> getRunningBoostApps() {
        // API 21 and up reads running services and then merges in the external process list. Older
        // releases group the ActivityManager running-process list instead.
        if (Build.VERSION.SDK_INT >= 21) {
            return getRunningAppsFromServices();
        } else {
            return getRunningAppsFromProcesses();
        }
    }

    /**
     * Matching is by substring, so the pattern "a.b" drops both "com.a.b" and "com.a.bc". A system
     * app survives only if its package contains one of exactExcludePatterns; a non-system app
     * survives unless an exclude pattern matches. Null pattern lists match nothing.
     */
    public static List<HSBoost> getBoostAppsFiltered(List<String> exludePatterns, List<String> exactExcludePatterns) {
        List<HSBoost> appList = new ArrayList<>();
        List<HSBoost> allApps = getRunningBoostApps();
        for (HSBoost boostapp : allApps) {
            String pkgName = boostapp.getApp().getPackageName();
            if (containsAnyKeyword(pkgName, exludePatterns)) {
                continue;
            }
            // isSystemApp returns false on any error, so a package whose lookup fails is treated
            // as non-system and kept.
            if (isSystemApp(pkgName) && !containsAnyKeyword(pkgName, exactExcludePatterns)) {
                continue;
            }
            appList.add(boostapp);
        }
        return appList;
    }

    /**
     * Starts from every installed application rather than running ones. Unlike the other listings
     * it does no system-app check, so system packages are returned unless a pattern excludes them.
     */
    public static List<HSBoost> getBoostAppsExcluding(List<String> excludePatterns, List<String> exactExcludePatterns) {
        Context app = HSApplication.getAppContext();
        List<ApplicationInfo> installedApps = app.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        List<HSBoost> appList = new ArrayList<>();
        for (ApplicationInfo installedApp : installedApps) {
            HSBoost boostapp = new HSBoost(new HSBoostApp(installedApp.packageName));

            if (!isValidBoostTarget(boostapp)) {
                continue;
            }
            if(!containsAnyKeyword(boostapp.getApp().getPackageName(),excludePatterns))
            {
                appList.add(boostapp);
            }
        }
        return appList;
    }


    /**
     * Returns only installed, valid, non-system apps. An exception in the middle of the loop is
     * printed and whatever was collected before it is still returned.
     */
    public static List<HSBoost> getInstalledBoostApps() {
        Context app = HSApplication.getAppContext();
        PackageManager pm = app.getPackageManager();
        List<HSBoost> appList = new ArrayList<>();

        // A null PackageManager yields an empty list instead of a NullPointerException.
        if (pm == null) {
            return appList;
        }
        try {

            List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo installedApp : installedApps) {
                HSBoost boostapp = new HSBoost(new HSBoostApp(installedApp.packageName));

                if (!isValidBoostTarget(boostapp)) {
                    continue;
                }
                if (!isSystemApp(installedApp.packageName)) {
                    appList.add(boostapp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appList;
    }

    /**
     * Returns false for a missing path. Otherwise it delegates to the file or recursive-directory
     * delete, depending on what the path is now.
     */
    public static boolean deleteFileOrDirectory(String fullPathName) {
        File file = new File(fullPathName);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(fullPathName);
        } else {
            return deleteDirectory(fullPathName);
        }
    }

    /**
     * Returns true on the first keyword found anywhere in the package name. An empty keyword
     * matches every name because contains("") is true.
     */
    private static boolean containsAnyKeyword(String pkgname, List<String> keywordlist) {
        if (keywordlist != null) {
            for (String excludePattern : keywordlist) {
                if (pkgname.contains(excludePattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rejects three kinds of entry: ones whose resolved application name is empty (logged by
     * package), this app itself, and the platform package "android".
     */
    private static boolean isValidBoostTarget(HSBoost hsapp) {
        if (TextUtils.isEmpty(hsapp.getApp().getApplicationName())) {
            String packageName = hsapp.getApp().getPackageName();
            LogUtils.log("ignore:packageName:[" + packageName + "]");
            return false;
        }
        if (TextUtils.equals(hsapp.getApp().getPackageName(), HSApplication.getAppContext().getPackageName())) {
            return false;
        }
        if (hsapp.getApp().getPackageName().equals("android")) {
            return false;
        }
        return true;
    }


    /**
     * Groups services by package so that each package yields one entry. Then it appends processes
     * from AppProcesses whose package is not yet listed. Hashtable iteration gives no defined
     * order to the result.
     */
    private static List<HSBoost> getRunningAppsFromServices() {
        Context context = HSApplication.getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
        ArrayList<HSBoost> appList = new ArrayList<>();
        // A null service list returns an empty result before the process-list merge, so that merge
        // is skipped too.
        if (serviceList == null) {
            return appList;
        }
        Hashtable<String, List<RunningServiceInfo>> seviceMap = new Hashtable<>();
        for (RunningServiceInfo serviceInfo : serviceList) {
            String pkg = serviceInfo.service.getPackageName();
            if (seviceMap.get(pkg) == null) {
                List<RunningServiceInfo> svrList = new ArrayList<>();
                svrList.add(serviceInfo);
                seviceMap.put(pkg, svrList);
            } else {
                seviceMap.get(pkg).add(serviceInfo);
            }
        }


        Set<String> pkgSet = seviceMap.keySet();
        for (String pkg : pkgSet) {
            List<RunningServiceInfo> svrList = seviceMap.get(pkg);
            // The pid is created as 0 here and filled in after the services are scanned.
            HSBoost boostapp = new HSBoost(new HSBoostApp(pkg, 0));

            if (!isValidBoostTarget(boostapp)) {
                continue;
            }

            if (containsApp(boostapp, appList)) {
                continue;
            }
            ArrayList<Integer> pids = new ArrayList<>();
            for (RunningServiceInfo info : svrList) {
                // A service running in the process named exactly after the package (ignoring case)
                // sets the main pid. If several do, the last one wins.
                if (info.process.equalsIgnoreCase(pkg)) {
                    boostapp.getApp().setMainPid(info.pid);
                }
                pids.add(info.pid);
            }
            // Every grouped list holds at least one service, so pidsarray[0] below always exists.
            // Example: services in "com.a" (pid 100) and "com.a:remote" (pid 200) give pids [100,
            // 200] and main pid 100.
            int[] pidsarray = new int[pids.size()];
            int i = 0;
            for (Integer pid : pids) {
                pidsarray[i++] = pid;
            }

            boostapp.getApp().setPidArray(pidsarray);
            // With only "com.a:remote" (pid 200) running, no process name matches the package, so
            // when the main pid is still negative it falls back to the first pid, 200.
            if (boostapp.getApp().getMainPid() < 0) {
                boostapp.getApp().setMainPid(pidsarray[0]);
            }
            if (boostapp.getApp().getPackageName().equals("android")
                    || boostapp.getApp().getPackageName().equals(HSApplication.getAppContext().getPackageName())) {
                continue;
            }
            appList.add(boostapp);
        }
        List<AndroidAppProcess> list = com.tormerio.clean.utils.processes.AppProcesses.getRunningAppProcesses(HSApplication.getAppContext());

        // Process-list entries carry exactly one pid, which is both the main pid and the whole pid
        // array. containsApp keeps the service-derived entry when a package shows up in both
        // sources.
        for (AndroidAppProcess appProcess : list) {
            HSBoost boostapp = new HSBoost(new HSBoostApp(appProcess.getPackageName()));

            if (!isValidBoostTarget(boostapp)) {
                continue;
            }

            if (containsApp(boostapp, appList)) {
                continue;
            }
            boostapp.getApp().setMainPid(appProcess.pid);
            ArrayList<Integer> pids = new ArrayList<>();
            pids.add(appProcess.pid);

            int[] pidsarray = new int[pids.size()];
            int i = 0;
            for (Integer pid : pids) {
                pidsarray[i++] = pid;
            }

            boostapp.getApp().setPidArray(pidsarray);


            appList.add(boostapp);
        }
        return appList;
    }

    /**
     * Succeeds only for an existing regular file. A directory or missing path returns false
     * without any attempt to delete.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Deletes depth-first and stops at the first child that fails. The directory itself is removed
     * only if every child went, so a partial failure leaves the directory and the remaining
     * children in place.
     */
    public static boolean deleteDirectory(String sPath) {
        boolean flag = false;
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符

        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }

        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return flag;
        }
        // An empty directory skips the loop with the flag still true, so it is deleted and the
        // call returns true.
        flag = true;

        //删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        // listFiles gives null on an I/O error or when permission is denied, and that is reported
        // as failure.
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
            //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The grouping key is the full process name, so "com.a" and "com.a:remote" become separate
     * entries. That name is also passed to isValidBoostTarget and containsApp as if it were a
     * package name.
     */
    private static List<HSBoost> getRunningAppsFromProcesses() {
        Context context = HSApplication.getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processList = am.getRunningAppProcesses();

        Logger.log("getRunningAppFromProcesses");
        ArrayList<HSBoost> allPackageList = new ArrayList<>();
        if (processList == null) {
            return allPackageList;
        }

        Hashtable<String, List<RunningAppProcessInfo>> processMap = new Hashtable<>();
        for (RunningAppProcessInfo process : processList) {
            String packageName = process.processName;
            Logger.log("packageName:" + packageName);
            if (processMap.get(packageName) == null) {
                List<RunningAppProcessInfo> pkgList = new ArrayList<>();
                pkgList.add(process);
                processMap.put(packageName, pkgList);
            } else {
                processMap.get(packageName).add(process);
            }
        }

        Set<String> pkgSet = processMap.keySet();
        for (String pkg : pkgSet) {
            List<RunningAppProcessInfo> prcslist = processMap.get(pkg);

            HSBoost boostapp = new HSBoost(new HSBoostApp(pkg, 0));

            if (!isValidBoostTarget(boostapp)) {
                continue;
            }

            if (containsApp(boostapp, allPackageList)) {
                continue;
            }

            ArrayList<Integer> pids = new ArrayList<>();
            for (RunningAppProcessInfo info : prcslist) {
                // Every process in the group has exactly this name, so the check always passes and
                // the main pid ends up as the last pid in the group.
                if (info.processName.equalsIgnoreCase(pkg)) {
                    boostapp.getApp().setMainPid(info.pid);
                }
                pids.add(info.pid);
            }

            int[] pidsarray = new int[pids.size()];
            int i = 0;
            for (Integer pid : pids) {
                pidsarray[i++] = pid;
            }

            boostapp.getApp().setPidArray(pidsarray);
            if (boostapp.getApp().getMainPid() < 0) {
                boostapp.getApp().setMainPid(pidsarray[0]);
            }

            allPackageList.add(boostapp);
        }


        return allPackageList;
    }

    /**
     * Linear scan comparing package names, O(n) per call. TextUtils.equals treats two nulls as
     * equal.
     */
    private static boolean containsApp(HSBoost app, ArrayList<HSBoost> list) {
        for (HSBoost tmpapp : list) {
            if (TextUtils.equals(tmpapp.getApp().getPackageName(), app.getApp().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device name decides the method: a name containing a fixed vendor string uses the
     * install-path test, and any other uses ApplicationInfo flags. Any exception from either test
     * yields false.
     */
    private static boolean isSystemApp(String pkg) {
        try {
            if (Build.DEVICE.contains("huawei") || Build.DEVICE.contains("HUAWEI")) {
                return isSystemAppByResourcePath(pkg);
            } else {
                return isSystemAppByFlags(pkg);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isSystemAppByFlags(String pkg) {
        try {
            Context applicationContext = HSApplication.getAppContext();
            int flags = applicationContext.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA).flags;
            // Tests the FLAG_SYSTEM bit. An unknown package counts as non-system.
            return (flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Defaults to true, so a missing package, an unavailable or failing getResourcePath, or a path
     * outside /system and /data all count as system. Only a path under /data returns false.
     */
    private static boolean isSystemAppByResourcePath(String pkg) {
        PackageManager packageManager = HSApplication.getAppContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai == null) {
            return true;
        }
        try {
            // Only logs: it invokes every public String-returning method with no arguments.
            // Methods that need arguments throw, and the exception is caught and logged per method
            // without stopping the scan.
            for (Method field : ai.getClass().getMethods()) {
                field.setAccessible(true);
                if (field.getReturnType() == String.class) {
                    try {
                        String value = (String) field.invoke(ai);
                        Logger.log(field.getName() + ":" + value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("e:" + e.getMessage());
                    }

                }
            }


            String err = "";
            Method method = ai.getClass().getMethod("getResourcePath");
            try {
                method.setAccessible(true);
                String path = (String) method.invoke(ai);
                if (path.startsWith("/system")) {
                    return true;
                } else if (path.startsWith("/data")) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                err = e.getMessage() + " cause:" + e.getCause();
                Logger.log("err:" + err);
            }
        } catch (NoSuchMethodException e) {
            Logger.log("e:" + e.getMessage() + " " + e.getCause());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns {total bytes, file count, directory count}. Null or missing input gives {0, 0, 0},
     * and a plain file gives {its length, 1, 0}.
     */
    public static long[] getFileCountAndSize(File file) {
        long[] res = new long[3];// 总大小，文件数，目录数

        if (file == null || !file.exists()) {
            return res;
        }
        // 只有文件
        if (!file.isDirectory()) {
            res[1]++;
            res[0] = file.length();
            return res;
        }

        // Breadth-first walk with a queue. Each directory is counted when it is dequeued, and its
        // files are sized and counted directly. Example: a directory holding files of 10 and 20
        // bytes plus an empty subdirectory gives {30, 2, 2}.
        List<File> dirs = new LinkedList<>();
        dirs.add(file);
        while (!dirs.isEmpty()) {
            // Re-checks existence because an entry can be removed between being queued and being
            // visited.
            File dir = dirs.remove(0);
            if (!dir.exists())
                continue;
            if (dir.isDirectory())
                res[2]++;
            else
                res[1]++;

            File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0)
                continue;

            for (File child : listFiles) {
                if (child.isDirectory()) {
                    dirs.add(child);
                } else {
                    res[0] += child.length();
                    res[1]++;
                }
            }
        }
        return res;
    }

    /**
     * Only NameNotFoundException means not installed. Any other exception from the lookup
     * propagates to the caller.
     */
    public static boolean isPackageInstalled(String pkg) {
        Context context = HSApplication.getAppContext();
        boolean installed = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Appends a fixed suffix to the input, hashes its UTF-8 bytes and returns 32 lowercase hex
     * characters. Any failure returns an empty string.
     */
    public static String computeMd5(String input) {
        StringBuffer buf = new StringBuffer();
        MessageDigest md = null;
        try {
            input += "_MD5_SALT_PLACEHOLDER";
            md = MessageDigest.getInstance("MD5");
            byte[] output = md.digest(input.getBytes("UTF-8"));
            for (int i = 0; i < output.length; i++) {
                // Bytes below 0x10 get a leading zero so each byte takes two characters; 0x0a
                // becomes "0a" rather than "a".
                if (((int) output[i] & 0xff) < 0x10) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString((int) output[i] & 0xff));
            }
            return buf.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
