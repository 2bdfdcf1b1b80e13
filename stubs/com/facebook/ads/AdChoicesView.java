// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AdChoicesView).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The AdChoices mark of an ad: a small icon-sized view that shows nothing here.
 */
public class AdChoicesView extends View {
    /** The mark for the ad. */
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed 16 dp square: 32 px at density 2.
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
