/*
 * Asks the user for notification access and, once the enabled-listener setting changes while
 * access is granted, broadcasts notification_permission_grant and brings a given activity forward.
 * registerPermissionObserver starts the request, then createObserver registers a ContentObserver
 * whose callback runs a OnceRunnable, so the follow-up happens at most once per registration. Each
 * observer is kept in a static list.
 */
package com.bravoria.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class NotificationPermissionObserver {

    private static List<ContentObserver> observers = new ArrayList();

    private static ContentObserver createObserver(final Runnable runnable) {

        // The Handler takes the calling thread's Looper, so createObserver must run on a thread
        // that has one, and onChange is delivered on that thread.
        ContentObserver contentObserver = new ContentObserver(new Handler()) {
            @SuppressLint("InflateParams")
            @Override
            public void onChange(boolean selfChange) {

                super.onChange(selfChange);
                // Any change to the setting fires onChange, including access being revoked, so the
                // runnable runs only when access is actually present.
                if (AppChecker.hasNotificationAccess(HSApplication.getAppContext())) {

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        };

        // Watches the list of enabled notification listeners for changes
        if (DisplayUtils.isJellyBeanMr2OrLater) {
            HSApplication.getAppContext().getContentResolver()
                    .registerContentObserver(Settings.Secure.getUriFor("enabled_notification_listeners"), false, contentObserver);
        }
        return contentObserver;
    }

    public static void launchActivityNewTask(Class cls, int requestCode) {
        Intent intent = new Intent(HSApplication.getAppContext(), cls);
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        HSApplication.getAppContext().startActivity(intent);
    }


    public static void registerPermissionObserver(final Class cls, final Activity fromActivity, boolean reEnableService, final Handler handler, final String ihsTracker){

        AppChecker.requestNotificationAccess(fromActivity, reEnableService, handler, ihsTracker);

        ContentObserver contentObserver = createObserver(new OnceRunnable() {
            @Override
            public void onExecute() {

                NotificationCenter.sendNotification("notification_permission_grant");

                NotificationPermissionObserver.launchActivityNewTask(cls, 0);
            }
        });

        observers.add(contentObserver);
    }

    // Runs onExecute() only on the first call of run()
    public static abstract class OnceRunnable implements Runnable {

        private boolean done;

        @Override
        public final void run() {
            if (!done) {
                done = true;
                onExecute();
            }
        }

        public abstract void onExecute();
    }

}
