/*
 * Wraps a fetched Flurry native ad as an AdItem by copying its named assets into string fields
 * once, at construction. The getters then return those copies, with an empty string for a missing
 * asset, and "DETAIL" for a missing call to action. Flurry needs no preloaded resources, so
 * loadResources reports completion at once. Clicks arrive through onClicked, which
 * FlurryNativeAdapter's listener calls. The source text is shown in the AdChoices slot as a plain
 * TextView.
 */
package net.vallara.ads.adadapter.FlurryNativeAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeAssetType;

import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdView;
import net.vallara.ads.base.VendorRequest;
import com.tormerio.commons.utils.Logger;

public class FlurryNativeAd extends AdItem {
    private Context context;
    private FlurryAdNative flurryAd;
    private String imageUrl;
    private String subtitle;
    private String headline;
    private String iconUrl;
    private String sourceText;
    private String callToAction;
    private String summary;

    public FlurryNativeAd(VendorRequest request, FlurryAdNative flurryAdNative, Context context) {
        super(request);
        this.flurryAd = flurryAdNative;

        // Kept for building the TextView in bindContainerView.
        this.context = context;
        parseAssets();
    }

    /**
     * Matches asset names exactly and case-sensitively. Unknown names, and the sponsoredByLabel
     * asset, are skipped but still logged, and a repeated name overwrites the earlier value. No
     * asset fills subtitle, so getSubtitle yields an empty string.
     */
    private void parseAssets() {
        if (flurryAd != null) {
            List<FlurryAdNativeAsset> assetList = flurryAd.getAssetList();
            for (FlurryAdNativeAsset asset :  assetList) {
                String name = asset.getName();
                String value = asset.getValue();
                FlurryAdNativeAssetType type = asset.getType();

                if ("summary".equals(name)) {
                    summary = value;
                } else if ("headline".equals(name)) {
                    headline = value;
                } else if ("sponsoredByLabel".equals(name)) {
                    // Not used
                } else if ("secHqImage".equals(name)) {
                    imageUrl = value;
                } else if ("secHqBrandingLogo".equals(name)) {
                    iconUrl = value;
                } else if ("callToAction".equals(name)) {
                    callToAction = value;
                } else if ("source".equals(name)) {
                    sourceText= value;
                }

                Logger.info("AcbFlurryNativeAd", "name = " + name + ", value = " + value + ", type = " + type);
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (flurryAd != null) {
            flurryAd.destroy();
        }
    }

    @Override
    public void loadResources(int flag, boolean registerAsAction, ResourceLoadListener listener) {
        // The listener is called at once, ignoring flag and registerAsAction, because there is
        // nothing to fetch before display.
        if (listener != null) {
            listener.onResourceLoaded(this);
        }
    }

    @Override
    protected void onRegisterView(View root, List<View> declaredClickableViews) {
        if (flurryAd != null) {
            // Flurry tracks the root view alone; the list of declared clickable views is not used.
            flurryAd.setTrackingView(root);
        }
    }

    @Override
    public boolean isMissingRequiredViews(NativeAdView adView) {
        // Only the AdChoices and primary views are required; the title, icon and action views may
        // be absent.
        AcbNativeAdPrimaryView acbNativeAdPrimaryView = adView.getAdPrimaryView();
        return (adView.getAdChoiceView() == null || acbNativeAdPrimaryView == null);
    }

    @Override
    protected void bindContainerView(NativeAdView adView) {
        super.bindContainerView(adView);
        ViewGroup adChoiceContainer = adView.getAdChoiceView();
        if (adChoiceContainer != null) {
            TextView textView = new TextView(context);
            textView.setText(getSourceText());

            // The container is cleared first, so binding again does not add a second source label.
            adChoiceContainer.removeAllViews();
            adChoiceContainer.setVisibility(View.VISIBLE);
            adChoiceContainer.addView(textView);
        }
    }

    @Override
    public String getBody() {
        return summary != null ? summary : "";
    }

    @Override
    public String getTitle() {
        return headline != null ? headline : "";
    }

    @Override
    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    @Override
    public String getIconUrl() {
        return iconUrl != null ? iconUrl : "";
    }

    @Override
    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "";
    }

    @Override
    public String getCallToAction() {
        // "DETAIL" is the default label when the ad gives no call to action.
        return callToAction != null ? callToAction : "DETAIL";
    }

    @Override
    public String getSourceText() {
        return sourceText != null ? sourceText : "";
    }

    @Override
    public void onUnregisterView() {
        if (flurryAd != null) {
            flurryAd.removeTrackingView();
        }
    }

    /**
     * Called by FlurryNativeAdapter's listener when Flurry reports a click, turning it into this
     * item's click notification.
     */
    protected void onClicked() {
        this.notifyClicked();
    }
}
