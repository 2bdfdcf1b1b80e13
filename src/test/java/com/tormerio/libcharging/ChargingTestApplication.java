/*
 * Gives HSApplication the config file name and, once the framework's onCreate has run, unregisters
 * every broadcast receiver whose class name starts with the app's package prefix, so library and
 * framework receivers stay registered.
 */
package com.tormerio.libcharging;

import android.content.BroadcastReceiver;

import com.tormerio.app.framework.HSApplication;

import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The framework's Application reading the app's config file, config-r.ya, as MyApplication does. The charging
 * libraries are tested without the app, so the app's own manifest receivers (which expect MyApplication) are off.
 */
public class ChargingTestApplication extends HSApplication {
    @Override
    protected String getConfigFileName() {
        return "config-r.ya";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so receivers registered during start-up are already in the
        // shadow's list.
        for (ShadowApplication.Wrapper wrapper : shadowOf(this).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // Matched on the class-name prefix, so a receiver in any subpackage of that prefix is
            // removed too.
            if (receiver.getClass().getName().startsWith("com.zalrano.")) {
                unregisterReceiver(receiver);
            }
        }
    }
}
