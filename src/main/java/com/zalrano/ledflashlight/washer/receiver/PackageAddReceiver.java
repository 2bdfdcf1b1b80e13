/*
 * Watches package-install broadcasts for the promoted package. On a match it records the install
 * and starts a service inside that app through an explicit component name.
 */
package com.zalrano.ledflashlight.washer.receiver;

import com.tormerio.commons.utils.Logger;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrano.ledflashlight.washer.util.LockerPromoteUtils;

public class PackageAddReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction())) {
            // The data URI has the form package:name, so its scheme-specific part is the package
            // name.
            String addPkg = intent.getData().getSchemeSpecificPart();
            Logger.debug("PackageAddReceiver", "Pkg add :" + addPkg);
            String appLockerPkg = LockerPromoteUtils.getPromoteAppPackage();
            Logger.debug("PackageAddReceiver", "Pkg local read :" + appLockerPkg);
            // TextUtils.equals accepts nulls, so a missing promoted package never matches a real
            // package name.
            if (TextUtils.equals(appLockerPkg, addPkg)) {
                LockerPromoteUtils.onAppInstalled();
                startLockService(context, appLockerPkg);
            }
        }
    }

    private void startLockService(Context context, String packageName) {
        // Any failure to start the other app's service is reported to Crashlytics instead of
        // crashing the receiver.
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName(packageName, "com.fasttrack.lockscreen.LockService"));
            context.startService(i);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.getInstance();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
}
