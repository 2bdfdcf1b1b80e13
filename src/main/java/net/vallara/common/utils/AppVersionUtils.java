/*
 * Reads this package's PackageInfo through AppContextHolder's context on every call, with no
 * caching, and turns a failed lookup into 0 or an empty name.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version, from the package manager.
 */
public class AppVersionUtils {

    /** The version code, or 0 when the package is not found. */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /** The version name, or "" when the package or its name is missing. */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** The build: version name and code together, so that a change of either is a new build. */
    public static String getVersionBuild() {
        // For name "1.2" and code 5 this gives "1.2.5"; when the package is not found it gives
        // ".0".
        return getVersionName() + "." + getVersionCode();
    }

    private static PackageInfo getPackageInfo() {
        Context context = AppContextHolder.getContext();
        try {
            // Flags 0 asks for no optional sections; the version fields are filled anyway.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
