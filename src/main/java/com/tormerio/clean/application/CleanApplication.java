/*
 * Application subclass that starts a named worker thread on creation, logs the name of the current
 * process, and tracks whether an app session is active through two notification observers. It also
 * picks which config file name the framework receives, depending on debug mode.
 */
package com.tormerio.clean.application;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.utils.ThreadHandler;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.DataBundle;

public class CleanApplication extends HSApplication {
    private static boolean inSession;

    /**
     * Static and assigned in onCreate, so it is null until the application has been created.
     */
    public static ThreadHandler workThread;

    /**
     * Finds the entry in the running process list whose pid equals this process's pid and returns
     * its process name, or an empty string when none matches. For the main process this is
     * normally the package name.
     */
    public static String initInstallationUuid() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) HSApplication
                .getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : manager
                .getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    @Override
    protected String getChannel() {
        String env;
        // Debug builds get the debug config name and other builds get the release one; the chosen
        // name is logged before it is returned.
        if (Logger.isDebugMode()) {
            env = "config_d.ya";
        } else {
            env = "config.ya";
        }
        Logger.log(env);
        return env;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // work thread
        workThread = new ThreadHandler("app_work_thread");

        Logger.log("------------------ Application onCreate -------------------"
                + initInstallationUuid() + ":" + android.os.Process.myPid());

        // The two observers set and clear inSession on session start and end notifications, so the
        // flag reflects whichever of the two events arrived last.
        NotificationCenter.addObserver("hs.app.session.SESSION_START", new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle hsCommonNotification) {
                inSession = true;
            }
        });

        NotificationCenter.addObserver("hs.app.session.SESSION_END", new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle hsCommonNotification) {
                inSession = false;
            }
        });


        if (initInstallationUuid().equalsIgnoreCase(getPackageName())) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
