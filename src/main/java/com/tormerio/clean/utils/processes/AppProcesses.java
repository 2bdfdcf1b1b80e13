/*
 * Turns ActivityManager's list of running processes into AndroidAppProcess objects that carry only
 * the name and pid. On recent Android versions the system reports only the caller's own processes,
 * so the list may be far shorter than the set of running apps.
 */
package com.tormerio.clean.utils.processes;

import android.app.ActivityManager;
import android.content.Context;

import com.tormerio.clean.utils.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app processes that run on the device.
 */
public class AppProcesses {

    /** The running app processes, as ActivityManager reports them (empty when it reports none). */
    public static List<AndroidAppProcess> getRunningAppProcesses(Context context) {
        List<AndroidAppProcess> processes = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service and a null list both give an empty list, never null.
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                processes.add(new AndroidAppProcess(info.processName, info.pid));
            }
        }
        return processes;
    }
}
