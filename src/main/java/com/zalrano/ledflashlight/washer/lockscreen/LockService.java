/*
 * A started service that watches screen on and off. onCreate registers a receiver, starts
 * LockScreenMonitor and adds one observer for both named events. onDestroy removes them and starts
 * the service again while the lock screen module is enabled. Both paths pass each change to
 * LockScreenMonitor. The observer then stops if the charging screen should show. Otherwise it
 * opens LockScreenActivity when the module is on, the device is not charging and charge reports
 * are off. When the module is off and the outside guide flag holds, it hands a runnable that opens
 * the lock screen or a guide activity to Utils.runLimited.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.LockScreenAlertFullScreenActivity;
import com.zalrano.ledflashlight.washer.MyApplication;
import com.zalrano.ledflashlight.washer.manager.AppListManager;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.FeatureSwitch;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.util.Utils;

/**
 * Watches screen on/off on two paths: a runtime BroadcastReceiver, and a listener passed to
 * NotificationCenter under "ACTION_SCREEN_OFF"/"ACTION_SCREEN_ON". Only the second path opens
 * the lock screen or a guide.
 */
public class LockService extends Service{


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("LockService", "onCreate()");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        LockScreenMonitor.getInstance().start();
        NotificationCenter.addObserver("ACTION_SCREEN_OFF", screenStateListener);
        NotificationCenter.addObserver("ACTION_SCREEN_ON", screenStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("LockService", "onDestroy()");
        // Both registrations are removed before any restart, because the new instance's onCreate
        // adds them again.
        unregisterReceiver(screenReceiver);
        NotificationCenter.removeObserver(screenStateListener);

        // The service restarts only while the module is enabled, so turning the module off lets it
        // stay stopped.
        if (!WasherSettings.isLockScreenModuleEnabled()) {
            return;
        }

        Intent lockIntent = new Intent(HSApplication.getAppContext(), LockService.class);
        startService(lockIntent);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter holds only these two actions, so getAction is non-null here; this branch
            // only logs.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.debug("LockScreen ", "Screen on");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.debug("LockScreen ", "Screen off");
            }

            // This path passes events to the monitor only while the module is enabled; the
            // observer path passes them on unconditionally.
            if (!WasherSettings.isLockScreenModuleEnabled()) {
                return;
            }
            LockScreenMonitor.getInstance().onScreenStateChanged();
        }
    };

    private NotificationObserver screenStateListener = new NotificationObserver() {
        @Override
        public void onReceive(String s, final DataBundle evt) {
            if (TextUtils.equals("ACTION_SCREEN_ON", s)) {
                Logger.debug("LockScreen ", "Screen on");
            } else if (TextUtils.equals("ACTION_SCREEN_OFF", s)) {
                Logger.debug("LockScreen ", "Screen off");
            }

            LockScreenMonitor.getInstance().onScreenStateChanged();

            // When the charging screen applies, it takes the place of both the lock screen and the
            // guide.
            if (isChargingScreenActive())
                return;

            if (WasherSettings.isLockScreenModuleEnabled()) {
                MyApplication batteryAppWrapper = (MyApplication) HSApplication.getAppContext().getApplicationContext();

                // The lock screen opens only when the device is not charging and charge reports
                // are disabled.
                if (!batteryAppWrapper.isCharging() && !batteryAppWrapper.isChargeReportEnabled()) {
                    // The returned instance is dropped, so the call matters only for what
                    // getInstance does.
                    AppListManager.getInstance();
                    Intent lockscreenIntent = new Intent(LockService.this, LockScreenActivity.class);
                    // NEW_TASK is required to start an activity from a Service context; CLEAR_TOP
                    // clears activities above an existing LockScreenActivity in its task.
                    lockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(lockscreenIntent);
                }
            } else if (GuideAlertUtils.isOutsideLockScreenGuideShown()) {
                // The runnable is passed with the preference key "lockScreenEnableGuideShowTimes"
                // and the ShowTime config value, which defaults to 0.
                Utils.runLimited(new Runnable() {
                    @Override
                    public void run() {
                        // Guide type 1 opens the lock screen itself, 0 opens the full-screen
                        // guide, and any other value opens nothing and records no time.
                        int outsideLockScreenGuideType = ConfigStore.getInt(0, new String[]{"Application",
                                "FeaturesGuide", "LockScreenGuide", "OutsideAppGuide", "GuideType"});
                        if (FeatureSwitch.isBrightOrSimpleStyle()) {
                            // For these styles the variation value replaces the config value. The
                            // cast truncates, so 1.0 gives 1 and 0.9 gives 0.
                            double guideTypeInAutoPilot = com.bravoria.autopilot.VariationReader.getDouble("topic-1496908204374",
                                    "lock_screen_outapp_guide_type", 1.0);
                            outsideLockScreenGuideType = (int) guideTypeInAutoPilot;
                            Logger.debug("AutoPilotTest", "variations lock_screen_outapp_guide_type value " + outsideLockScreenGuideType);
                        }

                        AppListManager.getInstance();
                        if(outsideLockScreenGuideType == 1) {
                            Intent lockscreenIntent = new Intent(LockService.this, LockScreenActivity.class);
                            lockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            LockService.this.startActivity(lockscreenIntent);
                            // Both branches store the show time in the same preference key.
                            Preferences.getDefault().putLong("lockScreenEnableGuideLastShowTime", System.currentTimeMillis());
                        } else if(outsideLockScreenGuideType == 0) {
                            Intent guideIntent = new Intent(LockService.this, LockScreenAlertFullScreenActivity.class);
                            guideIntent.putExtra("guide_type", "LockScreen");
                            // These extras tell the guide activity which guide to show and where
                            // the request came from.
                            guideIntent.putExtra("from", 200);
                            guideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(guideIntent);
                            Preferences.getDefault().putLong("lockScreenEnableGuideLastShowTime", System.currentTimeMillis());
                        }

                    }
                }, "lockScreenEnableGuideShowTimes",
                                 ConfigStore.getInt(0, new String[]{"Application", "FeaturesGuide",
                                                                  "LockScreenGuide",
                                                                  "OutsideAppGuide", "ShowTime"}));
            }
        }
    };


    // True when the charging screen should take the place of the lock screen.
    private boolean isChargingScreenActive() {
        if (!ConfigGate.isChargingLockScreenEnabled()) {
            return false;
        }
        final boolean isCharging = com.tormerio.libcharging.BatteryMonitor.getInstance().isPlugged();
        final boolean chargingModuleEnabled = com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled() && ConfigGate.isChargingLockScreenEnabled();
        final boolean keyguardSecure = com.zalrano.ledflashlight.washer.util.Utils.isKeyguardSecure(HSApplication.getAppContext(), false);
        final boolean chargingLockEnabled = com.bravoria.chargingad.ChargingAdManager.getInstance().isChargingLockEnabled();

        // The result is true only when the device is plugged in, the module is enabled, and the
        // keyguard is not secure or the charging lock is enabled. A plugged device with a secure
        // keyguard and the charging lock off returns false.
        if (!isCharging || !chargingModuleEnabled) {
            return false;
        }

        if (keyguardSecure &&  !chargingLockEnabled) {
            return false;
        }

        return true;
    }

}
