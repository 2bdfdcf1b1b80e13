/*
 * Holds no state and overrides nothing but onBind, so starting it runs only the platform's default
 * Service lifecycle.
 */
package com.zalrano.ledflashlight.washer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An empty service that DaemonService starts beside itself, so the process holds one more started service.
 */
public class DummyService extends Service {
    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
