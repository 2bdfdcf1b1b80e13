/*
 * Application entry point that sets up crash reporting, ads, the charging report, image loading,
 * the notification toolbar, services and receivers, and keeps ad and charging state in step with
 * remote config. onCreate runs the heavy setup only in the main process; in every process it
 * registers the attribution result receiver and a screen on/off receiver. Session and config
 * events arrive through onReceive as a NotificationCenter observer, which reruns
 * initChargingReport, refreshAds and the promote alert load as needed. Shared state is exposed
 * through the static flags and through accessors backed by the screenState lifecycle callbacks.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.HSApplication;
import net.vallara.common.event.PermissionHelper;
import com.zalrano.ledflashlight.washer.manager.AppListManager;
import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;
import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;
import com.zalrano.ledflashlight.washer.lockscreen.LockJobService;
import com.zalrano.ledflashlight.washer.lockscreen.LockService;
import com.zalrano.ledflashlight.washer.receiver.DaemonReceiver;
import com.zalrano.ledflashlight.washer.receiver.NetworkChangeReceiver;
import com.zalrano.ledflashlight.washer.service.DaemonService;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.EventLogger;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.sunspotmix.torch.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends HSApplication implements NotificationObserver {

    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Lifecycle callbacks assigned and registered in onCreate, but only in the main process.
     * isSceneEmpty, isCharging and isChargeReportEnabled all read from this object.
     */
    private InstallTrackingCallbacks screenState;
    /**
     * Written by the receiver registered in readProcessName: true after ACTION_SCREEN_OFF until
     * the next ACTION_SCREEN_ON, and false before either arrives.
     */
    private static boolean screenOff;
    private BroadcastReceiver appsFlyerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("hs.app.appsflyer.result".equals(intent.getAction())) {
                // Handled 500 ms later on the main thread. The pending events are flushed first,
                // then the config-change broadcast is limited to this package and to receivers
                // holding the permission from PermissionHelper, and finally the install info is reported.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        appsFlyerResultReceived = true;
                        InstallTrackingCallbacks.flushPendingEvents();
                        Intent i = new Intent("hs.commons.config.CONFIG_CHANGED");
                        i.setPackage(HSApplication.getAppContext().getPackageName());
                        HSApplication.getAppContext().sendBroadcast(
                                i, PermissionHelper.getPermissionName(HSApplication.getAppContext())
                        );
                        reportInstallInfo();
                    }
                }, 500);
            }
        }
    };
    /**
     * Set once in onCreate from Utils.getInstallTimeMillis(), in every process.
     */
    public static long installTime;

    /**
     * Becomes true the first time the delayed attribution handler runs; nothing here sets it back
     * to false.
     */
    public static boolean appsFlyerResultReceived = false;

    /**
     * Returns the screen-off flag kept by the receiver that readProcessName registers.
     */
    public static boolean initInstallationUuid() {
        return screenOff;
    }

    /**
     * Builds the charging ad and charging report setup. It runs from onCreate and again on each
     * config change while ConfigGate.isAnyChargingEnabled() holds, so every call repeats init and
     * setListener on the managers.
     */
    private void initChargingReport() {
        com.bravoria.chargingad.ChargingAdManager.init();
        // The charging ad's enable condition is evaluated on each check, so it follows the current
        // charging lock screen config rather than a value fixed here.
        com.bravoria.chargingad.ChargingAdManager.getInstance().setEnableCondition(new com.bravoria.chargingad.ChargingAdManager.EnableCondition() {
            @Override public boolean isEnabled() {
                return ConfigGate.isChargingLockScreenEnabled();
            }
        });
        com.bravoria.chargingad.ChargingAdManager.getInstance().setAppIcon(getResources().getDrawable(R.drawable.ic_launcher));
        com.bravoria.chargingad.ChargingAdManager.getInstance().setAppName(getResources().getString(com.bravoria.chargingad.R.string.app_name));
        com.tormerio.chargingreport.ChargingReportConfig.Builder chargingReportConfig = new com.tormerio.chargingreport.ChargingReportConfig.Builder()
                .setName("CableReport")
                .setType(R.drawable.ic_launcher)
                .setTitle(getResources().getString(R.string.smart_lock_setting_title_text))
                .setInstallTime(Utils.getInstallTimeMillis())
                .setExtraCondition(new com.tormerio.chargingreport.ChargingReportConfig.ExtraCondition() {
                    @Override public boolean isSatisfied() {
                        return com.bravoria.chargingad.ChargingAdManager.getInstance().isEnabled();
                    }
                })
                .setSceneChecker(new com.tormerio.chargingreport.ChargingReportConfig.SceneChecker() {
                    @Override public boolean isPlugUnlockedScene() {
                        return ConfigGate.isChargingReportEnabled()
                                && ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "ChargeReportScene", "Plug_Unlocked"});
                    }

                    @Override public boolean isPlugLockedScene() {
                        return ConfigGate.isChargingReportEnabled()
                                && ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "ChargeReportScene", "Plug_Locked"});
                    }

                    @Override public boolean isChargingScene() {
                        return ConfigGate.isChargingReportEnabled()
                                && ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "ChargeReportScene", "Charging"});
                    }

                    @Override public boolean isUnplugUnlockedScene() {
                        return ConfigGate.isChargingReportEnabled()
                                && ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "ChargeReportScene", "Unplug_Unlocked"});
                    }

                    @Override public boolean isUnplugLockedScene() {
                        return ConfigGate.isChargingReportEnabled()
                                && ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "ChargeReportScene", "Unplug_Locked"});
                    }
                });
        com.tormerio.chargingreport.ChargingReportManager.getInstance().init(
                chargingReportConfig.build()
        );
        // dismissReport does nothing. logEvent drops the boolean and logs the name with the extra
        // strings only.
        com.tormerio.chargingreport.ChargingReportManager.getInstance().setListener(new com.tormerio.chargingreport.ChargingReportListener() {
            @Override
            public void dismissReport() {

            }

            @Override
            public void logAdShown(String s, boolean b) {
                com.tormerio.app.analytics.EventLogger.logEvent("AcbAdNative_Viewed_In_App", s, String.valueOf(b));
            }

            @Override
            public void logEvent(String s, boolean b, String... strings) {
                com.tormerio.app.analytics.EventLogger.logEvent(s, strings);
            }
        });
        // CableReport is activated on every call. Cable is activated only when the charging lock
        // screen is on; refreshAds decides it again with the extra charging module check.
        net.vallara.ads.nativead.AdsManager.getInstance().activatePlacements("CableReport");
        if (ConfigGate.isChargingLockScreenEnabled()) {
            net.vallara.ads.expressad.ExpressAdManager.getInstance().activatePlacement("Cable");
        }
    }

    /**
     * Cable is active only when both the charging lock screen config and the charging module are
     * on, and is deactivated otherwise. Banner is activated on every call.
     */
    private void refreshAds() {
        WasherSettings.showBoostDoneAds();
        WasherSettings.showHomeAds();
        if (ConfigGate.isChargingLockScreenEnabled() && com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled()) {
            net.vallara.ads.expressad.ExpressAdManager.getInstance().activatePlacement("Cable");
        } else {
            net.vallara.ads.expressad.ExpressAdManager.getInstance().deactivatePlacement("Cable");
        }
        net.vallara.ads.expressad.ExpressAdManager.getInstance().activatePlacement("Banner");
    }

    /**
     * Configures the shared ImageLoader; onCreate calls it once, in the main process only.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(MyApplication.this);
        config.threadPriority(3);
        // Keeps only one decoded size per image URI in memory, instead of one entry for each
        // requested size.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache file names are the MD5 of the image URL, so each URL maps to one file in the
        // "image_loader" cache directory.
        File dir = Utils.getCacheDir("image_loader");
        config.diskCache(
                new com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache(dir, null, new com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator() {
                    @Override
                    public String generate(String url) {
                        return Utils.md5(url);
                    }
                }) {}
        );
        // The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes, and the LRU memory cache is 10 *
        // 1024 * 1024 = 10,485,760 bytes.
        config.diskCacheSize(50 * 1024 * 1024);
        config.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(10 * 1024 * 1024));
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }

    private void initPreferences() {
        // After an upgrade or a version change, an enabled toolbar is marked as touched, so the
        // config default below cannot turn it off.
        if (com.tormerio.app.c.LaunchState.isFirstLaunchAfterUpgrade() || com.tormerio.app.c.LaunchState.isFirstLaunchAfterVersionChange()) {
            WasherSettings.markToolbarTouchedIfEnabled();
        }
        // Until the toggle counts as touched, the toolbar follows the DefaultSwitch config value.
        if (!WasherSettings.isToolbarToggleTouched()) {
            WasherSettings.setNotificationToolbarEnabled(
                    ConfigStore.getBoolean(true, new String[]{"Application", "NotificationToolbarToggle", "DefaultSwitch"})
            );
        }
        // Refreshed last so the notification shows the state just decided.
        NotificationToolbar.getInstance().refreshNotification();
    }

    /**
     * Runs 1000 ms after being posted. It logs only when publishInfo.isDefault() is false and the channel
     * check passes. debugInfo joins three fields with "|", as in "type|g|adset".
     */
    private void reportInstallInfo() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                net.vallara.common.analytics.publisher.PublisherDataManager.PublisherData publishInfo =
                        net.vallara.common.analytics.publisher.PublisherDataManager.getPublisherData(MyApplication.this);
                if(!publishInfo.isDefault()) {
                    Map<String,String> prop = new HashMap<>();

                    String installType = publishInfo.getInstallMode().name();
                    prop.put("ad_set", publishInfo.getAdSet());
                    prop.put("ad_set_id", publishInfo.getAdSetId());
                    prop.put("ad_id", publishInfo.getAdId());

                    String debugInfo = installType+"|"+publishInfo.getMediaSource()+"|"+publishInfo.getAdSet();
                    prop.put("install_type", installType);
                    prop.put("publisher_debug_info", debugInfo);

                    if (Utils.isSameChannel()) {
                        com.tormerio.app.analytics.EventLogger.logEvent("install_type", prop);
                        com.tormerio.app.analytics.EventLogger.logEvent("Agency_Info", "install_type", installType);
                    }
                }

            }
        }, 1000);
    }


    /**
     * Handles the five NotificationCenter names registered in onCreate; SESSION_END is observed
     * but does nothing.
     */
    @Override public void onReceive(String s, DataBundle bundle) {
        Logger.info("ChargingReport","onReceive  s == " + s + "  bundle == " + bundle);
        if ("hs.app.session.SESSION_START".equals(s)) {
            // On session start, the rate alert is shown only when ShowRateAlertOnClose is set in
            // config.
            if (ConfigStore.getBoolean(false, new String[]{"Application", "ShowRateAlertOnClose"})) {
                com.tormerio.app.alerts.AlertAgent.showRateAlert();
            }
        } else if ("hs.app.session.SESSION_END".equals(s)) {
        } else if ("hs.commons.config.CONFIG_CHANGED".equals(s)) {
            // A config change may turn charging on, so the charging report is built again. If
            // charging is now off, nothing here undoes the earlier setup.
            if (ConfigGate.isAnyChargingEnabled()) {
                initChargingReport();
            }
            refreshAds();
            AppLockPromoteAlert.loadPromoteAlerts();
        } else if ("NOTIFY_CHANGE_CALL_ASSISTANT".equals(s) || "NOTIFY_CHANGE_SCREEN_FLASH".equals(s)) {
            // Changes to the call assistant or screen flash settings only refresh ads.
            refreshAds();
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after super, so classes in secondary dex files can be loaded
        // before onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    protected String getConfigFileName() {
        return "config-r.ya";
    }

    /**
     * Registers an unnamed receiver on the application context for screen on and off. Android
     * delivers these two broadcasts only to receivers registered at runtime, not to ones declared
     * in the manifest. The receiver is never unregistered and is registered in every process.
     */
    void readProcessName() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        HSApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOff = true;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    screenOff =false;
                }
            }
        },filter);
    }

    public boolean isSceneEmpty() {
        // Empty when no activity is resumed, as tracked by screenState.
        return screenState.resumedActivities.isEmpty();
    }

    public boolean isCharging() {
        Logger.debug("LockScreen", "charging == " + screenState.chargingVisible);
        return screenState.chargingVisible;
    }

    /**
     * Reports screenState.lockScreenVisible.
     */
    public boolean isChargeReportEnabled() {
        return screenState.lockScreenVisible;
    }

    /**
     * Crash reporting, the attribution receiver, the context holder and installTime are set up
     * before the process check, so they exist in every process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.answers.Answers());
        registerReceiver(appsFlyerReceiver, new IntentFilter("hs.app.appsflyer.result"));
        net.vallara.common.utils.AppContextHolder.init(this);
        MyApplication.installTime = Utils.getInstallTimeMillis();
        // Ads, the call manager, preferences, the network receiver, services, observers, the
        // charging report, the image loader and lifecycle tracking are set up only here, in the
        // main process.
        if (Utils.isMainProcess(this)) {
            new VersionUpgrader(this).checkVersionUpgrade();
            net.vallara.ads.nativead.AdsManager.getInstance().init(this);
            Logger.debug("Application", "MainProcess init");
            AppListManager.getInstance().startLoading();

            com.bravoria.call.config.CallManager.initialize("", new CallScreenProvider());
            com.bravoria.call.config.CallManager.setPlacement("");

            initPreferences();

            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, networkChangeFilter);

            // LockService and DaemonService start on every main-process launch. On Lollipop (API
            // 21) and newer, LockJobService is started too; older versions schedule an alarm
            // through DaemonReceiver instead.
            startService(new Intent(this, LockService.class));
            startService(new Intent(this, DaemonService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startService(new Intent(this, LockJobService.class));
            } else {
                DaemonReceiver.scheduleAlarm(this);
            }

            // Observers are added before initChargingReport and refreshAds run, so any config
            // change after this point reaches onReceive.
            NotificationCenter.addObserver("hs.app.session.SESSION_START", this);
            NotificationCenter.addObserver("hs.app.session.SESSION_END", this);
            NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", this);
            NotificationCenter.addObserver("NOTIFY_CHANGE_CALL_ASSISTANT", this);
            NotificationCenter.addObserver("NOTIFY_CHANGE_SCREEN_FLASH", this);

            if (ConfigGate.isAnyChargingEnabled()) {
                initChargingReport();
            }
            NotificationMonitor.getInstance(this);
            initImageLoader();

            // Lifecycle tracking starts only here, so activities resumed before registration are
            // not counted.
            screenState = new InstallTrackingCallbacks();
            registerActivityLifecycleCallbacks(screenState);

            // Ads and promote alerts load once at start with the current config, and again from
            // onReceive on later config changes.
            refreshAds();
            AppLockPromoteAlert.loadPromoteAlerts();
        }
        // Runs in every process, after the main-process block.
        readProcessName();
    }

}
