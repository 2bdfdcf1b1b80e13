/*
 * Loads the config through ConfigStore, registers a receiver that reloads it on CONFIG_CHANGED,
 * and then announces the first load. Every load, first or repeated, ends in notifyLoaded.
 * notifyLoaded posts the named notification and dispatches a success event on EventCenter.
 * Listeners tell the first load from a reload by the notification name.
 */
package com.tormerio.app.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerio.commons.notification.NotificationCenter;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.event.EventCenter;
import net.vallara.common.event.PermissionHelper;

/**
 * Loads the app's config file and tells the bus; a CONFIG_CHANGED broadcast reloads it. Runs in every process.
 */
public class FrameworkInitializer {
    public static final String CONFIG_LOAD_FINISHED = "hs.commons.config.CONFIG_LOAD_FINISHED";
    public static final String CONFIG_CHANGED = "hs.commons.config.CONFIG_CHANGED";

    /** Reads assets/&lt;HSApplication.getConfigFileName()&gt; into the config tree and listens for config changes. */
    public static void initialize() {
        final Context context = HSApplication.getAppContext();
        ConfigStore.load(context, HSApplication.instance.getConfigFileName());
        // Senders must hold the permission named by PermissionHelper to trigger a reload. No
        // handler is given, so onReceive runs on the main thread.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ConfigStore.load(ctx, HSApplication.instance.getConfigFileName());
                notifyLoaded(CONFIG_CHANGED);
            }
        }, new IntentFilter(CONFIG_CHANGED), PermissionHelper.getPermissionName(context), null);
        // Announced only after the receiver is registered, so later config changes already lead to
        // reloads.
        notifyLoaded(CONFIG_LOAD_FINISHED);
    }

    private static void notifyLoaded(String name) {
        NotificationCenter.sendNotification(name);
        // Dispatched with null data, the same for the first load and every reload.
        EventCenter.dispatch("hs.IS_SUCCESS", null);
    }
}
