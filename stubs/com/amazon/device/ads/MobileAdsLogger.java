// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log.
 */
class MobileAdsLogger {
    private final String tag;

    MobileAdsLogger(String tag) {
        this.tag = tag;
    }

    /** An error line. */
    void e(String msg) {
        Log.e(tag, msg);
    }

    /** An info line. */
    void i(String msg) {
        Log.i(tag, msg);
    }

    /** A debug line. */
    void d(String msg) {
        Log.d(tag, msg);
    }

    /** A verbose line. */
    void v(String msg) {
        Log.v(tag, msg);
    }

    /** A warning with its exception. */
    void w(String msg, Exception e) {
        Log.w(tag, msg, e);
    }
}
