/*
 * Every bind returns the one shared BoostServiceImpl binder, whatever intent was used, so all
 * clients reach the same object.
 */
package com.tormerio.clean.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormerio.clean.model.BoostServiceImpl;

/**
 * The bound service of the cleaner's "deep" route: the models bind it by its class and call the
 * jobs of IBoostService on the binder it returns.
 */
public class BoostService extends Service {

    /** Returns the one BoostServiceImpl. */
    @Override
    public IBinder onBind(Intent intent) {
        return BoostServiceImpl.getInstance();
    }
}
