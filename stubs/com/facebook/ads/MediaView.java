// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.MediaView).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The view an ad's media plays in; shows nothing here.
 */
public class MediaView extends View {
    /** An empty media view. */
    public MediaView(Context context) {
        super(context);
    }

    /** Sets the ad whose media is shown. */
    public void setNativeAd(NativeAd ad) {
    }
}
