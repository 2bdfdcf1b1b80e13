/*
 * Runs an unbound background service whose only work in the code shown is logging its creation and
 * destruction. The static helpers start and stop it through the application context by way of
 * AutopilotUtils, so any Context can be passed in.
 */
package com.bravoria.autopilot.inner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotUtils;

public class AutopilotAssistService extends Service {
    public static void startAssist(final Context context) {
        // Start autopilot assist service
        Intent serviceIntent = new Intent(context.getApplicationContext(), AutopilotAssistService.class);
        AutopilotUtils.startServiceSafely(context.getApplicationContext(), serviceIntent);
    }

    public static void stopAssist(final Context context) {
        // Stop autopilot assist service
        Intent serviceIntent = new Intent(context.getApplicationContext(), AutopilotAssistService.class);
        AutopilotUtils.stopServiceSafely(context.getApplicationContext(), serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AutopilotLog.info("onCreate ------- >>> AutopilotAssistService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AutopilotLog.info( "AutopilotAssistService ------------- >>> onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the process is killed while the service is started.
        return START_REDELIVER_INTENT;
    }
}
