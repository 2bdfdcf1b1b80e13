/*
 * Application-wide activity lifecycle hooks that log install-source and charging-screen events and
 * track whether the charging and lock screens are started. They also keep a list of this app's
 * resumed activities and send active-day events. Every activity start runs logActiveDays, which
 * sends the event name joined to a day count through FlyerSender. The last value sent is kept in
 * default Preferences under the event name, so a repeat of the same value is skipped. Day-zero
 * sends that arrive before MyApplication.appsFlyerResultReceived is true are held in a static set
 * of names.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.bravoria.chargingad.AcbChargingScreenActivity;
import com.tormerio.app.alerts.impl.AlertActivity;
import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.lockscreen.LockScreenActivity;
import com.zalrano.ledflashlight.washer.util.AutoPilotEvents;
import com.zalrano.ledflashlight.washer.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class InstallTrackingCallbacks implements Application.ActivityLifecycleCallbacks {

    boolean chargingVisible;
    boolean lockScreenVisible;
    List<Activity> resumedActivities = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Runs for every activity created in this app's package, so the install-source event is
        // sent once per activity creation, not once per install.
        if (HSApplication.getAppContext().getPackageName().equals(activity.getPackageName())) {
            net.vallara.common.analytics.publisher.PublisherDataManager.PublisherData publisherData = net.vallara.common.analytics.publisher.PublisherDataManager.getPublisherData(activity.getApplication());
            if (publisherData != null) {
                Logger.debug("PublisherData", "Campaign = " + publisherData.getCampaign() + ", Install Mode = " + publisherData.getInstallMode());
            }


            // Stays "Organic" both when there is no publisher data and for any install mode other
            // than NON_ORGANIC.
            String type = "Organic";
            if (publisherData != null && publisherData.getInstallMode() == net.vallara.common.analytics.publisher.PublisherDataManager.InstallMode.NON_ORGANIC) {
                type = "Non-Organic";
            }
            EventLogger.logEvent("Flashlight_Install_Source", "type", type);
        }

        if (activity instanceof AcbChargingScreenActivity) {
            // Posts event_finish_self through NotificationCenter each time a charging screen
            // activity is created, then logs its feature-open event.
            NotificationCenter.sendNotification("event_finish_self");
            AutoPilotEvents.FeatureOpenEvents.logChargingView();
            Logger.debug("AutopilotEvent", "onExtendedActive == " + activity);
        }
    }


    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof AcbChargingScreenActivity) {
            Logger.debug("LockScreen", "charging start " + activity + "  charging == " + chargingVisible);
            // Each flag is true between the start and stop of its activity; with two instances
            // running, the first stop clears the flag.
            chargingVisible = true;

        }
        if (activity instanceof LockScreenActivity) {
            Logger.debug("LockScreen", "LockScreen start " + activity);
            lockScreenVisible = true;
        }
        logActiveDays(activity);
    }


    @Override
    public void onActivityResumed(Activity activity) {
        Logger.log("LifeCallbacks resume : " + activity.getClass().getName());

        // Marks FlashlightActivity to skip its next resume whenever an AlertActivity resumes or
        // pauses; the null check covers the case where no FlashlightActivity instance exists.
        if (activity instanceof AlertActivity && FlashlightActivity.getInstance() != null) {
            FlashlightActivity.getInstance().setSkipResume(true);
        }

        if (HSApplication.getAppContext().getPackageName().equals(activity.getPackageName())) {
            resumedActivities.add(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof AcbChargingScreenActivity) {
            Logger.debug("LockScreen", "charging stop " + activity + "  charging == " + chargingVisible);
            chargingVisible = false;

        }

        if (activity instanceof LockScreenActivity) {
            Logger.debug("LockScreen", "LockScreen stop " + activity);
            lockScreenVisible = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

        if (activity instanceof AlertActivity && FlashlightActivity.getInstance() != null) {
            FlashlightActivity.getInstance().setSkipResume(true);
        }

        if (HSApplication.getAppContext().getPackageName().equals(activity.getPackageName())) {
            resumedActivities.remove(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public static void flushPendingEvents() {
        // Each pending name goes through logEvent with value 0, which sends it only if
        // MyApplication.appsFlyerResultReceived is true by then; the set is emptied afterwards
        // either way.
        for (String eventName : pendingEvents) {
            logEvent(eventName, 0);
        }
        pendingEvents.clear();
    }

    private static HashSet<String> pendingEvents = new HashSet<>(2);

    private void logActiveDays(Activity activity) {
        long installTimeMillis = Utils.getInstallTimeMillis();
        if (installTimeMillis == 0) {

            return;
        }

        // Whole days since install, found by integer division of milliseconds by 86,400,000: an
        // install 3.5 days ago gives 3, and a clock set before the install time gives a negative
        // count that is never logged.
        long afterInstallDays = (System.currentTimeMillis() - installTimeMillis) / (1000 * 60 * 60 * 24);

        // Days 0 to 7, 14 and 30 are logged; day 10 or day 31, for example, sends nothing.
        boolean shouldLogEvent = (afterInstallDays >= 0 && afterInstallDays <= 7) || (afterInstallDays == 14) || (afterInstallDays == 30);
        Log.d("AppFlyer", "After Install time days : " + afterInstallDays);
        if (shouldLogEvent) {
            if (activity instanceof FlashlightActivity) {
                logEvent("main_active_on_day", afterInstallDays);
            }

            logEvent("extended_active_on_day", afterInstallDays);
        }
    }

    private static void logEvent(String eventName, long value) {
        if (value != 0 || MyApplication.appsFlyerResultReceived) {
            // The stored last value stops repeats: starting several activities on day 3 sends
            // extended_active_on_day3 once, because later calls find 3 already stored. The -1
            // default lets a first value of 0 through.
            if (Preferences.getDefault().getLong(eventName, -1L) == value) {
                return;
            }
            Log.d("AppFlyer", "logEventToAppsFlyer : name = " + eventName + ", value = " + value);

            // The day count is appended to the name, so each logged day is a separate event name,
            // for example main_active_on_day14.
            com.tormerio.commons.analytics.publisher.FlyerSender.logEvent(eventName + value);

            Preferences.getDefault().putLong(eventName, value);
        } else {
            // Day-zero events wait here until flushPendingEvents() is called.
            pendingEvents.add(eventName);
        }
    }
}
