/*
 * Runs as a sticky foreground service. On its first start command it shows the toolbar
 * notification and starts DummyService, and it announces its own destruction by broadcast.
 */
package com.zalrano.ledflashlight.washer.service;

import com.tormerio.commons.utils.Logger;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

public class DaemonService extends Service {

    /**
     * The flag belongs to the instance, so later start commands skip setup, but a newly created
     * instance runs it again.
     */
    private boolean started;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("DaemonService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("DaemonService", "onStartCommand");
        if (!started) {
            Logger.debug("DaemonService", "onStartCommand(), set foreground service");
            Notification notification = NotificationToolbar.getInstance().buildNotification(getApplicationContext());
            startForeground(100, notification);

            //启动作用DummyService
            Intent dummyIntent = new Intent(this, DummyService.class);
            startService(dummyIntent);
            started = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance runs this setup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.debug("DaemonService", "onDestroy");
        // Broadcasts a fixed action so that receivers can react to the service stopping.
        sendBroadcast(new Intent("com.zalrano.ledflashlight.washer.ACTION_SERVICE_DESTROYED"));
        super.onDestroy();
    }
}
