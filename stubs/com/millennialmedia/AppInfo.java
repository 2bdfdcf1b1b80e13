// Stand-in for the Millennial Media (Nexage) SDK 6.x (com.millennialmedia.AppInfo).
package com.millennialmedia;

/**
 * The app's info for the SDK.
 */
public class AppInfo {
    /** Sets the site id. */
    public AppInfo setSiteId(String siteId) {
        return this;
    }
}
