/*
 * Adapts one loaded Facebook NativeAd to the AdItem interface: getters read its text and image
 * URLs, and the view hooks either put a reusable MediaView into the primary slot or defer to the
 * base image view, depending on primaryViewOption. A listener set in the constructor forwards
 * clicks and times events. onRegisterView records registerTime, onLoggingImpression records
 * impressionTime and onAdClicked records clickTime, so latency is reported as register_impression,
 * impression_click and register_click. Those reports are sent only when the static loadedTitle
 * equals this request's placement name. The wrapped NativeAd is owned here and destroyed in
 * onRelease.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdView;
import net.vallara.ads.base.VendorRequest;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.utils.Logger;

public class FacebookNativeAd extends AdItem {
    private long impressionTime;
    private long registerTime;
    private long clickTime;
    private NativeAd nativeAd;
    private MediaView mediaView;
    private String primaryViewOption; //MEDIAIEW OR IMAGEVIEW

    /**
     * Compared in reportLatency with the placement name; latency events are logged only for the
     * placement it names.
     */
    public static String loadedTitle = null;

    /**
     * The option is upper-cased before the emptiness check, so "mediaview" and "MediaView" both
     * select the media path; an empty value falls back to MEDIAVIEW.
     */
    FacebookNativeAd(VendorRequest request, NativeAd ad, String mPrimaryViewOption) {
        super(request);
        this.nativeAd = ad;
        primaryViewOption = mPrimaryViewOption.toUpperCase();
        if(TextUtils.isEmpty(primaryViewOption)) {
            primaryViewOption = "MEDIAVIEW";
        }
        Logger.log(primaryViewOption);
        // Replaces any listener already on the NativeAd, so clicks and impressions on this ad are
        // reported through this item rather than through the adapter that loaded it.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                FacebookNativeAd.this.notifyClicked();

                clickTime = System.currentTimeMillis();
                // If no impression was logged before the click, impressionTime is still 0, so the
                // span is the whole epoch time in milliseconds and lands in the "3sUP" bucket.
                reportLatency("impression_click", impressionTime, clickTime);
                reportLatency("register_click", registerTime, clickTime);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                impressionTime = System.currentTimeMillis();
                reportLatency("register_impression", registerTime, impressionTime);
            }
        });
    }

    /**
     * Buckets the span endTime - beginTime into an upper bound in milliseconds and logs it under
     * the placement name joined with the first placement id. For example, 350 ms gives "500", 3000
     * ms or more keeps "3sUP", and an end before the begin gives "0". Nothing is logged unless
     * loadedTitle matches the placement name and at least one placement id exists.
     */
    private void reportLatency(String event, long beginTime, long endTime) {
        if (!TextUtils.isEmpty(loadedTitle)
                && getVendorRequest() != null
                && getVendorRequest().getPlacementName() != null
                && loadedTitle.equals(getVendorRequest().getPlacementName()) && getVendorRequest().getPlacementIds().length > 0) {
            long dura = endTime - beginTime;
            String key = "3sUP";
            if (dura < 0) {
                key = "0";
            } else if (dura < 100) {
                key = "100";
            } else if (dura < 200) {
                key = "200";
            } else if (dura < 500) {
                key = "500";
            } else if (dura < 700) {
                key = "700";
            } else if (dura < 1000) {
                key = "1000";
            } else if (dura < 1500) {
                key = "1500";
            } else if (dura < 2000) {
                key = "2000";
            } else if (dura < 3000) {
                key = "3000";
            }

            EventLogger.logEvent(getVendorRequest().getPlacementName() + getVendorRequest().getPlacementIds()[0], event, key);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        nativeAd.destroy();
    }

    @Override
    public void loadResources(int flag, boolean registerAsAction, ResourceLoadListener listener) {
        // In media view mode the primary image flag is cleared
        if (primaryViewOption.equals("MEDIAVIEW")) {
            // Clears only the primary image bit and keeps every other bit, because the MediaView
            // loads its own media. For example, a flag of FLAG_LOAD_PRIMARY_IMAGE plus an icon bit
            // keeps just the icon bit.
            flag = flag & (~FLAG_LOAD_PRIMARY_IMAGE);
        }

        super.loadResources(flag, registerAsAction, listener);
    }

    @Override
    protected void fillPrimaryView(Context context, AcbNativeAdPrimaryView acbNativeAdPrimaryView) {
        if (primaryViewOption.equals("MEDIAVIEW")) {
            // One MediaView is created lazily and reused across fills, so a later fill must first
            // detach it from the view it was placed in before.
            if (mediaView == null) {
                mediaView = new MediaView(context);
            }

            ViewParent parent = mediaView.getParent();
            // This empties the whole previous parent, not only the MediaView, so anything else in
            // that parent is dropped as well.
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }

            mediaView.setNativeAd(nativeAd);
            acbNativeAdPrimaryView.setContentView(mediaView);
        } else if (primaryViewOption.equals("IMAGEVIEW")) {
            super.fillPrimaryView(context, acbNativeAdPrimaryView);
        }
    }

    @Override
    public boolean isMissingRequiredViews(NativeAdView adView) {
        // Action, AdChoices, corner and title views are all required, and at least one of the icon
        // or the primary view must exist.
        return (adView.getAdActionView() == null
                || adView.getAdChoiceView() == null
                || adView.getAdCornerView() == null
                || adView.getAdTitleView() == null
                || !(adView.getAdIconView() != null || adView.getAdPrimaryView() != null));
    }

    @Override
    protected void bindContainerView(NativeAdView adView) {
        super.bindContainerView(adView);
        // The AdChoices container is emptied before the SDK's AdChoicesView is added, so binding
        // again does not stack a second copy.
        ViewGroup adChoiceContainer = adView.getAdChoiceView();
        if (adChoiceContainer != null) {
            adChoiceContainer.removeAllViews();
            adChoiceContainer.setVisibility(View.VISIBLE);
            AdChoicesView adChoicesView = new AdChoicesView(adView.getContext(), nativeAd, true);
            adChoiceContainer.addView(adChoicesView);
        }
    }

    @Override
    protected void onRegisterView(View root, List<View> declaredClickableViews) {

        // An empty or null list registers the root alone, which is the SDK's whole-view form of
        // registration.
        if (declaredClickableViews == null || declaredClickableViews.size() == 0) {
            nativeAd.registerViewForInteraction(root);
        } else {
            nativeAd.registerViewForInteraction(root, declaredClickableViews);
        }

        // Set after registration; it is the start point for the register_impression and
        // register_click spans.
        registerTime = System.currentTimeMillis();
    }

    @Override
    public boolean isAdChoiceRequired() { return true;}

    @Override
    public String getBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getSubtitle() {
        return nativeAd.getAdSubtitle();
    }

    @Override
    public String getIconUrl() {
        // A missing icon yields an empty string rather than null, and getImageUrl does the same
        // for a missing cover image.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        if (adIcon == null) {
            return "";
        }

        return adIcon.getUrl();
    }

    @Override
    public String getImageUrl() {
        NativeAd.Image adImage = nativeAd.getAdCoverImage();
        if (adImage == null) {
            return "";
        }

        return adImage.getUrl();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getSourceText() {
        return "";
    }

    @Override
    public void onUnregisterView() {
        nativeAd.unregisterView();
    }

    @Override
    public List<String> getRequiredAssets() {
        // A new list is built on every call, so callers may change it freely.
        List<String> requirements = new ArrayList<String>();
        requirements.add("image");
        requirements.add("icon");
        requirements.add("title");
        requirements.add("body");
        requirements.add("subtitle");
        requirements.add("callToAction");
        return requirements;
    }
}
