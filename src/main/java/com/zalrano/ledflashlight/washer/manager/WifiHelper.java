/*
 * Wraps the system WifiManager and ConnectivityManager from the given context to answer Wi-Fi
 * questions, and folds them into a three-value WifiState. getWifiStatus combines whether the radio
 * is enabled with isWifiConnected, which also needs a known SSID and an active, connected Wi-Fi
 * network.
 */
package com.zalrano.ledflashlight.washer.manager;

import com.tormerio.commons.utils.Logger;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;


public class WifiHelper {


    public enum WifiState {
        CUSTOM_WIFI_ENABLE, CUSTOM_WIFI_DISABLE, CUSTOM_WIFI_AVAILABLE
    }

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isWifiStateEnabled() {
        int state = wifiManager.getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Returns an empty string when connection info can't be read. A quoted SSID is unwrapped: the
     * value "Home" in quotes becomes Home.
     */
    public String getSsid() {
        String ssid = "";
        WifiInfo wifiInfo = null;

        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)
                    && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.lastIndexOf("\""));
            }
        }
        return ssid;
    }

    public void setWifiEnabled(boolean isEnabled) {
        wifiManager.setWifiEnabled(isEnabled);
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }


    public WifiInfo getConnectionInfo() {

        return wifiManager.getConnectionInfo();
    }

    public boolean isWifiConnected() {
        String ssid = getSsid();
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // Every check must pass. The placeholder "<unknown ssid>" and an empty SSID count as not
        // connected, and so does an active network of any type other than Wi-Fi.
        return wifiManager.isWifiEnabled()
                && !TextUtils.equals(ssid, "<unknown ssid>")
                && !TextUtils.isEmpty(ssid)
                && activeNetInfo != null
                && activeNetInfo.getState() == NetworkInfo.State.CONNECTED
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    public WifiState getWifiStatus() {
        Logger.debug("Wifi.Alert", "getWifiState " + wifiManager.getWifiState());
        Logger.debug("Wifi.Alert", "isWifiEnabled " + wifiManager.isWifiEnabled());
        Logger.debug("Wifi.Alert", "isWifiStateEnabled " + isWifiStateEnabled());
        Logger.debug("Wifi.Alert", "isWifiConnected " + isWifiConnected());
        // Enabled and connected gives CUSTOM_WIFI_ENABLE, enabled but not connected gives
        // CUSTOM_WIFI_AVAILABLE, and anything else gives CUSTOM_WIFI_DISABLE. Each call to
        // isWifiConnected queries the system again.
        return isWifiStateEnabled() && isWifiConnected() ?
                WifiState.CUSTOM_WIFI_ENABLE : isWifiStateEnabled() && !isWifiConnected() ?
                WifiState.CUSTOM_WIFI_AVAILABLE : WifiState.CUSTOM_WIFI_DISABLE;
    }
}
