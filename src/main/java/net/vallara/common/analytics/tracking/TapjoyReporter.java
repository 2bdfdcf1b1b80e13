/*
 * Entry points for install tracking. start hands off to ServerReporter's one-time report.
 * connectTapjoy connects the Tapjoy SDK with a key from the libCommons/Analytics config section
 * and, once connected, marks the configured engagement action as complete.
 */
package net.vallara.common.analytics.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Logger;

public class TapjoyReporter {

    public static void start(Context context) {
        ServerReporter.start2(context);
    }

    private static String getConfigValue(String key) {
        return ConfigStore.getString("libCommons", "Analytics", key);
    }


    public static void connectTapjoy(Context context) {
        String sdkKey = getConfigValue("TapjoySDKKey");
        if (TextUtils.isEmpty(sdkKey)) {
            // This line runs only when the key is empty, so the logged flag is always true.
            Logger.warn("AcbDownloadTrackingMgr", "Tapjoy sdkKey empty: " + TextUtils.isEmpty(sdkKey));
            return;
        }

        try {
            Tapjoy.connect(context, sdkKey, null, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    // The engagement ID is read from config twice. The action is reported only
                    // when the value is non-empty, and a failed connect reports nothing.
                    if (!TextUtils.isEmpty(getConfigValue("TapjoyEngagementID")))
                        Tapjoy.actionComplete(getConfigValue("TapjoyEngagementID"));
                }

                @Override
                public void onConnectFailure() {
                }
            });
            // Debug logging follows Logger's mode and is set after connect has been called.
            Tapjoy.setDebugEnabled(Logger.isDebugMode());
        } catch (NoClassDefFoundError e) {
            // The Tapjoy SDK is optional; only debug builds fail loudly when it is missing.
            if (Logger.isDebugMode()) {
                e.printStackTrace();
                throw new AssertionError();
            }
        }
    }

}
