// Stand-in for Flurry Ads 8.2.0 (com.flurry.android.ads.FlurryAdNativeListener).
package com.flurry.android.ads;

/**
 * Told of a native ad's fetch result and user events.
 */
public interface FlurryAdNativeListener {
    /** The ad was fetched. */
    void onFetched(FlurryAdNative ad);

    /** An error happened. */
    void onError(FlurryAdNative ad, FlurryAdErrorType type, int errorCode);

    /** The impression was logged. */
    void onImpressionLogged(FlurryAdNative ad);

    /** The ad was clicked. */
    void onClicked(FlurryAdNative ad);

    /** A full-screen view opened. */
    void onShowFullscreen(FlurryAdNative ad);

    /** A full-screen view closed. */
    void onCloseFullscreen(FlurryAdNative ad);

    /** The user left the app. */
    void onAppExit(FlurryAdNative ad);

    /** The ad expanded. */
    void onExpanded(FlurryAdNative ad);

    /** The ad collapsed. */
    void onCollapsed(FlurryAdNative ad);
}
