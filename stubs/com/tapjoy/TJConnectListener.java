// Stand-in for the Tapjoy SDK's TJConnectListener (com.tapjoy, not served by Maven Central).
package com.tapjoy;

/**
 * Told how Tapjoy.connect ended.
 */
public interface TJConnectListener {
    /** The SDK connected. */
    void onConnectSuccess();

    /** The SDK could not connect. */
    void onConnectFailure();
}
