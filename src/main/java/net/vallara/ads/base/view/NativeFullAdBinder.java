/*
 * Builds the view for a full-screen native ad. It inflates the native_full_ad layout and wraps it
 * in a NativeAdView. Each of the layout's title, subtitle, body, action, choice, arrow and
 * primary-media views is registered with that wrapper. bindAd then fills them from the AdItem. A
 * final layout pass decides whether a spacer above the action view is shown.
 */
package net.vallara.ads.base.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdView;

public class NativeFullAdBinder {
    public static View inflateView(Activity activity, ViewGroup rootView, AdItem ad) {
        // attachToRoot is false because the caller adds the returned wrapper, not this inner view,
        // to rootView with its own layout params.
        View adView = LayoutInflater.from(activity).inflate(R.layout.native_full_ad, rootView, false);

        final NativeAdView nativeAdView = new NativeAdView(activity);
        nativeAdView.setContentView(adView);
        nativeAdView.setAdTitleView((TextView) adView.findViewById(R.id.ad_title));
        nativeAdView.setAdSubTitleView((TextView) adView.findViewById(R.id.ad_subtitle));
        nativeAdView.setAdBodyView((TextView) adView.findViewById(R.id.ad_body));
        nativeAdView.setAdActionView(adView.findViewById(R.id.ad_action));
        nativeAdView.setAdChoiceView((ViewGroup) adView.findViewById(R.id.ad_choice));
        nativeAdView.setAdArrowView((ViewGroup) adView.findViewById(R.id.ad_arrow));
        // The casts require these ids in native_full_ad to be of these view types, or a
        // ClassCastException is thrown here.
        nativeAdView.setAdPrimaryView((AcbNativeAdPrimaryView) adView.findViewById(R.id.ad_primary_view));

        nativeAdView.bindAd(ad, true);
        // Hiding the body when it is empty removes its space from the layout instead of leaving a
        // blank block.
        if (TextUtils.isEmpty(ad.getBody())) {
            nativeAdView.getAdBodyView().setVisibility(View.GONE);
        }

        final TextView adBody = (TextView) adView.findViewById(R.id.ad_body);
        // getLineCount is only meaningful after the TextView has been laid out, so the check is
        // posted to run after layout. For example, a body that wraps to 2 lines shows the spacer,
        // and one of 3 or more lines leaves it hidden.
        adBody.post(new Runnable() {
            @Override
            public void run() {
                if (adBody.getLineCount() < 3) {
                    nativeAdView.findViewById(R.id.above_action_fill_view).setVisibility(View.VISIBLE);
                }
            }
        });

        nativeAdView.getAdPrimaryView().setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);

        // The wrapper is returned, so renderers and click handling set up by bindAd come along
        // with the layout.
        return nativeAdView;
    }
}
