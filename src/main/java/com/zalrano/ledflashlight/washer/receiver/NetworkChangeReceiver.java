/*
 * Turns connectivity broadcasts into a Wi-Fi state update for the notification toolbar. It skips
 * the update when the active network is connected Wi-Fi and the toolbar already reports Wi-Fi as
 * on. Otherwise it builds an intent carrying WifiManager's current state and feeds it through the
 * toolbar's normal action handler.
 */
package com.zalrano.ledflashlight.washer.receiver;

import com.tormerio.commons.utils.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = com.zalrano.ledflashlight.washer.receiver.NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "NetworkChangeReceiver invoked");

        try {
            // A SecurityException from the connectivity or Wi-Fi queries is printed and dropped,
            // so the broadcast still completes.
            handleConnectivityChange(context);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void handleConnectivityChange(Context context) {
        Logger.debug("ToolBar.Wifi", "Connect change");

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // The toolbar already matches a connected Wi-Fi network, so an update would change
        // nothing; a null network, another network type or a disconnected state all fall through.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI && NotificationToolbar.getInstance().isWifiOn()) {
            Logger.debug("ToolBar.Wifi", "Wifi state change but do nothing");
            return;
        }

        Logger.debug("ToolBar.Wifi", "Wifi state change");

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The synthetic action reuses the same entry point as toolbar notification taps, carrying
        // the current state in the standard Wi-Fi state extra.
        Intent wifiIntent = new Intent();
        wifiIntent.setAction("action_wifi_state_change");
        wifiIntent.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiManager.getWifiState());
        NotificationToolbar.getInstance().handleAction(context.getApplicationContext(), wifiIntent);
    }

}
