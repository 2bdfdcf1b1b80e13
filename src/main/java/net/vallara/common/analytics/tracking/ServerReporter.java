/*
 * Sends a one-time device report to a configured tracking endpoint on a background thread. start2
 * collects the package name, several device identifiers and the OS version; buildQuery turns each
 * non-empty value into a query parameter that is AES-encrypted with a key produced by
 * rearrangeChunks, then Base64- and URL-encoded. A successful request is recorded in Preferences
 * so later app runs skip the report. The static isStarted flag limits each process to one attempt,
 * whether or not that attempt succeeds.
 */
package net.vallara.common.analytics.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.vallara.common.http.WebRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import net.vallara.common.utils.Base64Compat;
import net.vallara.common.config.ConfigStore;

class ServerReporter {
    // Reorders the four 4-character chunks of a 16-character string.
    private static String rearrangeChunks(String data) {
        // Chunks are emitted in the order 3, 1, 0, 2; for example "0123456789abcdef" becomes
        // "cdef4567012389ab". Input shorter than 16 characters makes subSequence throw.
        return new StringBuffer().append(data.subSequence(12, 16)).append(data.subSequence(4, 8))
                .append(data.subSequence(0, 4)).append(data.subSequence(8, 12)).toString();
    }
    
    @SuppressLint({"InlinedApi", "TrulyRandom", "NewApi"})
    private static String aesEncrypt(String aesKey, byte[] content) {
        // Stays null when any step throws, such as an unavailable transformation or a bad key
        // length, so callers can receive null instead of text.
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // A 16-character ASCII key gives 16 UTF-8 bytes, so the cipher runs as AES-128. ECB
            // mode takes no IV, so the same input always encrypts to the same output.
            cipher.init(Cipher.ENCRYPT_MODE, makeAesKey(aesKey.getBytes("UTF-8")));
            byte[] encrypted = cipher.doFinal(content);
            // android.util.Base64 exists only from API 8, so older devices fall back to
            // Base64Compat. DEFAULT mode adds line breaks, which buildQuery's URL encoding
            // escapes.
            if (Build.VERSION.SDK_INT >= 8) {
                result = Base64.encodeToString(encrypted, Base64.DEFAULT);
            } else {
                result = Base64Compat.encodeToString(encrypted, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Key makeAesKey(byte[] bKey) {
        SecretKeySpec skeySpec = new SecretKeySpec(bKey, "AES");
        return skeySpec;
    }
    
    /**
     * Set before the worker thread starts and never reset, so a failed upload is not retried until
     * the process restarts. Reads and writes happen inside the synchronized start2.
     */
    private static volatile boolean isStarted = false;

    /**
     * Returns at once. All identifier lookups and the network call run on the new thread, which
     * keeps blocking calls off the caller's thread.
     */
    public static synchronized void start2(final Context context) {
        if (isStarted)
            return;

        isStarted = true;
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This persisted flag is written only after a successful request, so failed
                // attempts are made again on later launches.
                if (Preferences.getDefault().getBoolean("HSAnalyticsAppOpenHasReportedKey", false)) {
                    Logger.debug("ServerReporter", "Already sent successful Server-Side download tracking. Package Name " + context.getPackageName());
                    return;
                }
                
                String a = context.getPackageName();
                String d = "";
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
                    // The catch also covers a SecurityException when the phone-state permission is
                    // missing. In every case d falls back to "", which buildQuery then drops.
                    d = telephonyManager.getDeviceId();
                    if (TextUtils.isEmpty(d)) {
                        d = "";
                    }
                } catch (Exception e) {
                    Logger.debug("ServerReporter", "Could not get Device ID.");
                }

                String m = "";
                try {
                    WifiManager wifiManager = (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
                    WifiInfo info = wifiManager.getConnectionInfo();
                    // A null WifiInfo throws and is caught. A null MAC address stays null, and
                    // buildQuery skips it like an empty value.
                    m = info.getMacAddress();
                } catch (Exception e) {
                    Logger.debug("ServerReporter", "Could not get MAC address.");
                }

                // This lookup is not guarded, and a null result is simply left out of the query.
                String i = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String n = "";
                try {
                    // Reflection lets the code run without the Play Services ads library. A
                    // missing class or a throwing call leaves n as "". getAdvertisingIdInfo must
                    // run off the main thread, which this worker thread satisfies.
                    Class AdvertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    java.lang.reflect.Method getAdvertisingIdInfo = AdvertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                    Object adInfo = getAdvertisingIdInfo.invoke(null, context);
                    Class adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    java.lang.reflect.Method getId = adInfoClass.getDeclaredMethod("getId");
                    n = (String) getId.invoke(adInfo);
                } catch (Exception e) {
                    Logger.debug("ServerReporter", "Could not get Advertising ID.");
                }
                String p = "Android";
                String s = Build.VERSION.RELEASE;

                // HashMap gives no fixed iteration order, so the parameter order in the URL can
                // vary.
                Map<String, String> requestBody = new HashMap<String, String>();
                requestBody.put("a", a);
                requestBody.put("d", d);
                requestBody.put("i", i);
                requestBody.put("m", m);
                requestBody.put("p", p);
                requestBody.put("s", s);
                requestBody.put("n", n);

                // buildQuery's result starts with "?", so a configured base URL must not already
                // contain a query string.
                String url = ConfigStore.getStringWithDefault("https://api.tracking.example/rao", "libCommons", "Analytics", "TrackingUrl") + buildQuery(requestBody);
                // isSucceeded is checked right after connect, so the outcome is read on this
                // thread. The timeouts are 10 s to connect and 30 s to read.
                WebRequest request = new WebRequest(url).setConnectTimeout(10000).setReadTimeout(30000);
                request.connect();
                if (request.isSucceeded()) {
                    Logger.debug("ServerReporter", "update finsihed");
                    Preferences.getDefault().putBoolean("HSAnalyticsAppOpenHasReportedKey", true);
                }
                else {
                    Logger.debug("ServerReporter", "update failed");
                }
            }
        });
        sendThread.start();
    }

    // Builds "?key=value&..." from the non-empty entries, each value AES-encrypted and URL-encoded.
    private static String buildQuery(Map<String, String> reqMap) {
        StringBuilder sb = new StringBuilder();
        String aesKey = rearrangeChunks("AES_KEY_16_CHARS");

        boolean firstParam = true;
        for (Map.Entry<String, String> entry : reqMap.entrySet()) {
            // If every value is null or empty, no "?" is written and the method returns "".
            if (entry.getValue() == null || entry.getValue().length() == 0) {
                continue;
            }

            if (firstParam) {
                sb.append("?");
                firstParam = false;
            } else {
                sb.append("&");
            }

            sb.append(entry.getKey());
            sb.append("=");
            try {
                // getBytes() uses the platform default charset. URL encoding escapes the "+", "/",
                // "=" and newline characters that the Base64 text can contain.
                sb.append(URLEncoder.encode(aesEncrypt(aesKey, entry.getValue().getBytes()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Logger.debug("ServerReporter", "Final Query String: " + sb.toString());
        return sb.toString();
    } 
}
