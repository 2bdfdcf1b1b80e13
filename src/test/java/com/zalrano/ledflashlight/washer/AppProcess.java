package com.zalrano.ledflashlight.washer;

import org.robolectric.util.ReflectionHelpers;

/**
 * Ends a test's app process as Android would: the singletons that keep the real MyApplication's context are
 * dropped, since Robolectric keeps their classes for the next test, whose Application may be another one.
 */
public final class AppProcess {
    private AppProcess() {
    }

    /** Drops the singletons that MyApplication and its screens start, and the context MyApplication hands the libraries. */
    public static void end() {
        Class<?>[] singletons = {
                net.vallara.common.session.SessionManager.class,
                com.tormerio.libcharging.BatteryMonitor.class,
                com.bravoria.chargingad.ChargingAdManager.class,
                com.zalrano.ledflashlight.washer.manager.NotificationMonitor.class,
                com.zalrano.ledflashlight.washer.manager.NotificationToolbar.class,
                com.zalrano.ledflashlight.washer.manager.InterstitialAdManager.class,
                com.zalrano.ledflashlight.washer.lockscreen.LockScreenMonitor.class,
                com.tormerio.flashlight.c.class,
        };
        for (Class<?> type : singletons) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(net.vallara.common.utils.AppContextHolder.class, "context", null);
    }
}
