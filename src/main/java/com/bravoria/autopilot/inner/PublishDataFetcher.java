/*
 * Waits on a background thread for attribution data, and announces when it arrives or when a
 * 9-second wait runs out. requestPublishData reports whether the data is usable before any server
 * connection has been counted. If it is, the method resets startTime and schedules the timeout. A
 * matching broadcast that arrives within 9 seconds posts the finish message instead. Either way,
 * pending messages are cleared and the fetch-finished notification is sent.
 */
package com.bravoria.autopilot.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;
import net.vallara.common.event.PermissionHelper;
import com.tormerio.commons.notification.NotificationCenter;
import net.vallara.common.analytics.attribution.AttributionManager;

public class PublishDataFetcher {

    private long startTime = 0;

    private Handler handler;
    private Context context;

    private PublishDataFetcher() {
        HandlerThread handlerThread = new HandlerThread("InitialThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // timed out waiting for publisher data, then finish
                    case 1: {
                        AutopilotLog.info("get publisherData ----> " + "MSG_GET_APPSFLYER_DATA_TIME_OUT");
                    }
                    // publisher data fetch finished
                    case 2: {
                        // Clearing all messages cancels a pending timeout after an early
                        // broadcast, so one request does not notify twice.
                        handler.removeCallbacksAndMessages(null);
                        NotificationCenter.sendNotification("com.bravoria.autopilot.APPSFLYER_DATA_FETCH_FINISHED");
                        break;
                    }
                }
                return false;
            }
        });
        context = HSApplication.getAppContext().getApplicationContext();
        startTime = System.currentTimeMillis();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hs.app.appsflyer.result");
        // Accepts broadcasts only from senders holding the permission named by the helper.
        context.registerReceiver(receiver, intentFilter, PermissionHelper.getPermissionName(context), null);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("hs.app.appsflyer.result".equals(intent.getAction())) {
                // Measured from the last request, or from construction if there was none. It is
                // logged even when too late to signal, rounded to whole seconds: 1499 ms gives
                // (1499 + 500) / 1000 = 1, and 1500 ms gives 2.
                long publishDataTime = System.currentTimeMillis() - startTime;
                if (publishDataTime < 9000) {
                    AutopilotLog.info("publisherData ----> Ready");
                    if (AutopilotLog.debugEnabled) {
                        AutopilotLog.debug("publisherData:" + EventJsonUtils.formatJson(AttributionManager.getAttributionData(context).toJson()));
                    }
                    handler.sendMessage(handler.obtainMessage(2));
                }
                //延时了0.5秒，便于四舍五入
                EventLogger.logEvent("AutopilotGetPublishDataTime", "time", String.valueOf((publishDataTime + 500) / 1000));
            }
        }
    };

    private static class Holder {
        /**
         * Created on the first getInstance call through class initialization, which also registers
         * the receiver.
         */
        private static final PublishDataFetcher INSTANCE = new PublishDataFetcher();
    }

    public static PublishDataFetcher getInstance() {
        return Holder.INSTANCE;
    }

    synchronized boolean requestPublishData() {
        boolean publishReady = false;
        AttributionManager.AttributionData publishData = AttributionManager.getAttributionData(context);
        // Ready only when no server connection has been counted yet and the attribution data is
        // available.
        if (AutopilotPrefs.getConnectedServerCount() == 0 && publishData.isAvailable()) {
            publishReady = true;
        }

        // Skipped while a timeout or finish message is already queued, so repeated calls do not
        // restart the wait.
        if (publishReady && !handler.hasMessages(2)
                && !handler.hasMessages(1)) {
            startTime = System.currentTimeMillis();
            AutopilotLog.trace("getPublishData ----> Start");
            handler.sendMessageDelayed(handler.obtainMessage(1),
                    9000);
        }

        return publishReady;
    }


}
