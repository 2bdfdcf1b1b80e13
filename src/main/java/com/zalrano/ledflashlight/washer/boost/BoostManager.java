/*
 * Reports how much memory is in use as a whole percentage, and runs a boost that asks the system
 * to end the background processes of every other installed package. The singleton keeps a list of
 * listeners. After a boost it measures memory again and hands that one figure to each listener
 * through both callbacks. Both operations reach the ActivityManager through the application
 * context from HSApplication.
 */
package com.zalrano.ledflashlight.washer.boost;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.HSApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The memory in use, and the boost that frees it by ending the other apps' background processes.
 */
public class BoostManager {
    /** Told when the memory figure changes. */
    public interface BoostListener {
        /** The memory in use, in percent, after a change. */
        void onDisplayedRamUsageChange(int percent);

        /** The memory in use, in percent, once a boost is done. */
        void onBoostComplete(int percent);
    }

    private static BoostManager instance;

    private final List<BoostListener> listeners = new ArrayList<>();

    /** The single instance. */
    public static synchronized BoostManager getInstance() {
        if (instance == null) {
            instance = new BoostManager();
        }
        return instance;
    }

    /** Adds a listener. */
    public void addListener(BoostListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The memory in use, 0 to 100 percent. */
    public int getRamUsage() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager().getMemoryInfo(info);
        // Guards the division below against a zero or unreported total.
        if (info.totalMem <= 0) {
            return 0;
        }
        // Used share is total minus available, over total, in long arithmetic and truncated. A
        // total of 4,000,000,000 bytes with 1,000,000,000 available gives 300,000,000,000 /
        // 4,000,000,000 = 75. The clamp keeps the result within 0 to 100 whatever the figures.
        return (int) Math.max(0, Math.min(100, 100 * (info.totalMem - info.availMem) / info.totalMem));
    }

    /** Ends the background processes of the installed apps other than this one, then tells the listeners. */
    public void boost() {
        Context context = HSApplication.getAppContext();
        ActivityManager manager = activityManager();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            // The app's own package is skipped, so its own processes are left running.
            if (!app.packageName.equals(context.getPackageName())) {
                manager.killBackgroundProcesses(app.packageName);
            }
        }
        int percent = getRamUsage();
        // A copy is iterated so listeners can change the list from their callbacks. Each listener
        // gets onDisplayedRamUsageChange and then onBoostComplete, both with the same figure.
        for (BoostListener listener : new ArrayList<>(listeners)) {
            listener.onDisplayedRamUsageChange(percent);
            listener.onBoostComplete(percent);
        }
    }

    private ActivityManager activityManager() {
        return (ActivityManager) HSApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
