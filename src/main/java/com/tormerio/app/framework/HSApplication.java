/*
 * Application subclass that sets up process-wide state before any component runs.
 * attachBaseContext stores the context, resolves the channel, starts AppLaunchManager and parses
 * its app, user and device launch records into LaunchInfo objects. onCreate then gives the install
 * a persistent UUID and runs FrameworkInitializer. Only in the main process does it start the
 * push, alert, test-alert and background managers and register a lifecycle callback that may send
 * a flyer. Static fields hold this state for any class to read through the static getters; they
 * stay null or false until attachBaseContext has run.
 */
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.app.alerts.impl.AlertManager;
import com.tormerio.app.background.BackgroundManager;
import com.tormerio.app.push.impl.PushManager;
import com.tormerio.app.testAlert.TestAlertManager;
import com.tormerio.commons.analytics.publisher.FlyerSender;
import net.vallara.common.analytics.AnalyticsTracker;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.MainProcessInitializer;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.utils.AppLaunchManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HSApplication extends Application {
        
    /**
     * Holds the value Logger.isEnabled returned during attachBaseContext; this class does not read
     * it again afterwards.
     */
    public static boolean logEnabled = false;
    /**
     * Filled from getChannel in attachBaseContext, so it is empty unless a subclass overrides
     * getChannel.
     */
    public static String channel;
    private static Context appContext;
    /**
     * Null until onCreate calls initInstallationUuid.
     */
    private static String installationUuid = null;
    /**
     * Each of these LaunchInfo fields is null until attachBaseContext runs, and stays null if the
     * matching AppLaunchManager JSON was empty or lacked a required key.
     */
    private static LaunchInfo appInfo;
    private static LaunchInfo deviceInfo;
    private static LaunchInfo userInfo;
    /**
     * Cache for getProcessName; it is refilled on every call while it is still empty.
     */
    private static String processName;

    /**
     * Activities created minus activities destroyed, kept by the lifecycle callback registered in
     * onCreate; zero means no activity instance currently exists.
     */
    private int activityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getInstallationUuid() {
        return installationUuid;
    }

    public static LaunchInfo getAppInfo() {
        return appInfo;
    }

    public static LaunchInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static LaunchInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Assigned in onCreate, so it is still null while attachBaseContext runs.
     */
    public static HSApplication instance;
    
    /**
     * @return AppID from the config, or 0 if it is not set.
     */
    public static int getAppId() {
        return ConfigStore.getInt(0, new String[]{"libCommons", "AppID"});

    }

    /**
     * Get process name of current running application, read from
     * /proc/&lt;pid&gt;/cmdline or, failing that, from the running app processes.
     */
    public static String getProcessName() {
        // An empty result is not cached, so a failed lookup is tried again on the next call.
        if (TextUtils.isEmpty(processName)) {
            processName = readProcessName();
        }
        return processName;
    }

    private void initInstallationUuid() {
        // An empty string here means no id has been saved yet.
        installationUuid = Preferences.get(appContext).getString("hs.app.application.installation_uuid", "");
        if (TextUtils.isEmpty(installationUuid)) {
            // A random version-4 UUID, written back at once so later launches read the same id for
            // as long as the preferences are kept.
            installationUuid = UUID.randomUUID().toString();
            Preferences.get(appContext).putString("hs.app.application.installation_uuid", installationUuid);
        }
    }

    private static String readProcessName() {
        String processName = null;
        try {
            // The cmdline file starts with the process name and ends in NUL bytes; trim() strips
            // trailing characters up to U+0020, which include NUL.
            File mapFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader mapReader = new BufferedReader(new FileReader(mapFile));
            // If readLine returns null, trim() throws a NullPointerException, the catch below
            // absorbs it and the fallback lookup runs.
            String row = mapReader.readLine().trim();
            processName = row;
            mapReader.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Fallback: scan the running processes for the one whose pid matches ours; if the list is
        // null or nothing matches, the result stays null or empty.
        if (TextUtils.isEmpty(processName)) {
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                    if (appProcess.pid == pid) {
                        processName = appProcess.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stored first so that code called from here on, such as the fallback in readProcessName,
        // has a context to use.
        appContext = this;
        // This writes the static field through the instance; because getChannel is overridable, a
        // subclass supplies its channel before AppLaunchManager is initialised with it.
        this.channel = getChannel();
        AppLaunchManager.init(this, channel);
        AppLaunchManager.attach(this);
        // Each launch record is turned into a string and parsed back through LaunchInfo.fromJson,
        // which returns null on empty or incomplete JSON.
        appInfo = LaunchInfo.fromJson(AppLaunchManager.getAppLaunchInfo().toString());
        userInfo = LaunchInfo.fromJson(AppLaunchManager.getUserLaunchInfo().toString());
        deviceInfo = LaunchInfo.fromJson(AppLaunchManager.getDeviceLaunchInfo().toString());
        logEnabled = Logger.isEnabled();
    }
        
    /**
     * The default channel is the empty string; subclasses override this to name their own.
     */
    protected String getChannel() {
        return "";
    }

    /**
     * The name of the config file in assets that FrameworkInitializer reads; by default the channel.
     */
    protected String getConfigFileName() {
        return getChannel();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("HSApplication", "Application onCreate start, process name = " + getProcessName());

        // AppLaunchManager is notified first, and instance and the installation UUID are then set,
        // so both already hold values when FrameworkInitializer.initialize is called.
        AppLaunchManager.onApplicationCreate(this);
        instance = this;
        initInstallationUuid();
        FrameworkInitializer.initialize();

        // Only the main process sets up push, alerts and the activity callbacks.
        if (TextUtils.isEmpty(getProcessName()) || TextUtils.equals(getProcessName(), getPackageName())) {
            PushManager.init();
            AlertManager.init();
            TestAlertManager.getInstance().init();
            BackgroundManager.getInstance().init();

            MainProcessInitializer.initialize();
            // registerActivityLifecycleCallbacks first exists at API level 14; below that no
            // callback is registered and no flyer is sent.
            if(Build.VERSION.SDK_INT >= 14) {
                registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStopped(Activity activity) {
                    }
                    
                    @Override
                    public void onActivityStarted(Activity activity) {
                    }
                    
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }
                    
                    @Override
                    public void onActivityResumed(Activity activity) {
                    }
                    
                    @Override
                    public void onActivityPaused(Activity activity) {
                    }
                    
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        activityCount--;
                    }
                    
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // The flyer check runs only when an activity is created while none exists,
                        // which is the first activity of the process or the first one after all
                        // were destroyed.
                        if (activityCount == 0) {
                            // Decided once, by the configured probability, whether the flyer is sent.
                            if (!Preferences.getDefault().contains("com.hs.should.send.flyer")) {
                                // Gives a value in 0..99. With FlyerSendProbability 30, the values
                                // 0 to 29 pass, about a 30% chance; the default of 100 always
                                // passes and 0 never does.
                                int randomSeed = new Random(System.currentTimeMillis()).nextInt(100);
                                int sendProbability = ConfigStore.getInt(100,
                                        new String[]{"libCommons", "Analytics", "FlyerSendProbability"});
                                Preferences.getDefault().putBoolean("com.hs.should.send.flyer",
                                        randomSeed < sendProbability ? true : false);
                            }
                            
                            // The default of true applies only if the key was never written, and
                            // the block above writes it before this read.
                            if (Preferences.getDefault().getBoolean("com.hs.should.send.flyer", true)) {
                                FlyerSender.send(appContext);
                            }
                        }
                        activityCount++;
                    }
                });
            }
            
            Logger.info("main process application created");
        }

        // Runs in every process, unlike the block above, and after FrameworkInitializer.
        AnalyticsTracker.init(appContext);
        NotificationCenter.sendNotification("HS_APPLICATION_CREATED");
    }

    /**
     * Plain holder for one launch record; fromJson and toString use the same four key names.
     */
    public static class LaunchInfo {
        public int launchId;
        public int appVersionCode;
        public String appVersion;
        public String osVersion;

        private static String launchIdKey = "launchId";
        private static String appVersionCodeKey = "appVersionCode";
        private static String appVersionKey = "appVersion";
        private static String osVersionKey = "osVersion";

        /**
         * Returns null for an empty string, malformed JSON, or a missing launchId, appVersion or
         * osVersion; only appVersionCode is optional and becomes -1 when absent. Example:
         * {"launchId":3,"appVersion":"1.2","osVersion":"9"} yields launchId 3 and appVersionCode
         * -1.
         */
        static LaunchInfo fromJson(String json) {
            LaunchInfo launchInfo = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    launchInfo = new LaunchInfo();
                    launchInfo.launchId = jsonObject.getInt(launchIdKey);
                    launchInfo.appVersionCode = jsonObject.optInt(appVersionCodeKey, -1);
                    launchInfo.appVersion = jsonObject.getString(appVersionKey);
                    launchInfo.osVersion = jsonObject.getString(osVersionKey);
                } catch (JSONException e) {
                    launchInfo = null;
                }
            }
            return launchInfo;
        }
        
        @Override  
        public String toString() {
            // Falls back to an empty string if building the JSON throws.
            String json = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(launchIdKey, launchId);
                jsonObject.put(appVersionCodeKey, appVersionCode);
                jsonObject.put(appVersionKey, appVersion);
                jsonObject.put(osVersionKey, osVersion);
                json = jsonObject.toString();
            } catch (JSONException e) {
            }
            return json;
        }
    }
}
