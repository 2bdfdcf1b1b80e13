/*
 * A LinearLayout that fills one ad slot. switchAd() creates a fresh one-shot BaseLoader bound to
 * the placement's AdCache and asks it for a single ad. When the ad arrives, show() releases the
 * previous ad, builds a native or banner view for the new one and restarts the switch timer. The
 * main-Looper Handler carries that timer: it is scheduled on show, on a failed load and on
 * re-attach, and removed on detach, on destroy and at each switch. Once destroyed is set, new
 * loads and late results are ignored.
 */
package net.vallara.ads.expressads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.Ad2;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.BannerAd;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.ContainerView.NativeAdView;
import net.vallara.ads.base.config.ConfigFacade;
import net.vallara.ads.core.AdCache;
import net.vallara.ads.core.BaseLoader;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.common.utils.ErrorInfo;

/**
 * A view that shows one ad of a placement at a time: a native ad in its layout (the custom one, else
 * the UI style's, else native_full_ad) or a banner's own view. It loads its first ad when attached;
 * switchAd() replaces the ad, and with auto switch on it does so every
 * nativeAds.&lt;placement&gt;.switchInterval seconds (30) while attached.
 */
public class AcbExpressAdView extends LinearLayout {
    private final String placementName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks() can find and cancel the pending
     * switch.
     */
    private final Runnable autoSwitchTask = new Runnable() {
        @Override
        public void run() {
            switchAd();
        }
    };
    private AcbExpressAdViewListener listener;
    private ContainerView.CustomLayout customLayout;
    private int uiStyleLayout = R.layout.native_full_ad;
    private boolean autoSwitch = true;
    private BaseLoader loader;
    private Ad2 shownAd;
    private boolean destroyed;

    /** A view for the placement's ads. */
    public AcbExpressAdView(Context context, String placementName) {
        super(context);
        this.placementName = placementName;
    }

    /** Sets who hears clicks and shown ads. */
    public void setExpressAdViewListener(AcbExpressAdViewListener listener) {
        this.listener = listener;
    }

    /** Sets the layout native ads are shown in. */
    public void setCustomLayout(ContainerView.CustomLayout customLayout) {
        this.customLayout = customLayout;
    }

    /** Shows native ads in the layout of the named UI style (res/layout/&lt;path in lower case&gt;), when it ships. */
    public void setCustomUiAssetsPath(String path) {
        // getIdentifier() returns 0 when no layout has that name, and the current layout is then
        // kept. A path "Card_Style" is looked up as the layout "card_style".
        int layout = getResources().getIdentifier(path.toLowerCase(Locale.ROOT), "layout", getContext().getPackageName());
        if (layout != 0) {
            uiStyleLayout = layout;
        }
    }

    /** Turns switching to a new ad every interval on or off. */
    public void setAutoSwitchAd(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
        handler.removeCallbacks(autoSwitchTask);
        // A window token exists only while the view is attached, so scheduling resumes only with
        // an ad shown and the view attached. Otherwise onAttachedToWindow() or show() schedules
        // the switch later.
        if (autoSwitch && shownAd != null && getWindowToken() != null) {
            scheduleSwitch();
        }
    }

    /** Loads a new ad of the placement and shows it in place of the current one. */
    public void switchAd() {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(autoSwitchTask);
        if (loader != null) {
            // Drops the previous loader's request if it is still waiting in the cache, so only
            // this switch's load takes a new ad from the pool.
            loader.cancel();
        }
        loader = new BaseLoader(getContext(), placementName) {
            @Override
            protected AdCache getCache() {
                // The cache is stored in the protected adCache field because BaseLoader.cancel()
                // reads that field.
                if (adCache == null) {
                    adCache = AdsManager.getInstance().fetchAd(getContext().getApplicationContext(), placementName);
                }
                return adCache;
            }
        };
        loader.loadAds(1, new BaseLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(BaseLoader l, List<Ad2> ads) {
                // The cache always passes at least one ad to onAdsLoaded(), so index 0 exists.
                // With a count of 1, exactly one ad is delivered.
                show(ads.get(0));
            }

            @Override
            public void onLoadFailed(BaseLoader l, ErrorInfo error) {
                // This also runs, with a null error, right after a successful onAdsLoaded();
                // scheduleSwitch() then just restarts the timer that show() set. After a real
                // failure it retries once the interval has passed.
                if (autoSwitch && !destroyed) {
                    scheduleSwitch();
                }
            }
        });
    }

    /** Stops switching, drops the load and releases the shown ad. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(autoSwitchTask);
        if (loader != null) {
            loader.cancel();
        }
        releaseShownAd();
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach loads an ad. Later attaches keep the shown ad and only restart the
        // timer that detaching removed.
        if (shownAd == null) {
            switchAd();
        } else if (autoSwitch) {
            scheduleSwitch();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoSwitchTask);
        super.onDetachedFromWindow();
    }

    private void scheduleSwitch() {
        handler.removeCallbacks(autoSwitchTask);
        // The interval is read on every schedule, so a config change takes effect at the next
        // switch. 30 seconds become 30000 ms, and the long multiplier keeps large values from
        // overflowing int.
        handler.postDelayed(autoSwitchTask, 1000L * ConfigFacade.getInt(30, "nativeAds", placementName, "switchInterval"));
    }

    private void show(Ad2 ad) {
        if (destroyed) {
            return;
        }
        // The previous ad is released and its views removed before the new ad becomes shownAd, so
        // the view holds one ad at a time.
        releaseShownAd();
        removeAllViews();
        shownAd = ad;
        View view;
        // Native items are bound into a NativeAdView from the custom layout or from
        // inflateDefault(). Any other ad is taken as a BannerAd and supplies its own view.
        if (ad instanceof AdItem) {
            NativeAdView adView = customLayout != null ? customLayout.inflate(getContext()) : inflateDefault();
            adView.bindAd((AdItem) ad, false);
            view = adView;
        } else {
            view = ((BannerAd) ad).getView(getContext());
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ad.setClickListener(new Ad.ClickListener() {
            @Override
            public void onAdClicked(Ad clicked) {
                if (listener != null) {
                    listener.onAdClicked(AcbExpressAdView.this);
                }
            }
        });
        if (listener != null) {
            listener.onAdShown(this);
        }
        if (autoSwitch) {
            scheduleSwitch();
        }
    }

    private NativeAdView inflateDefault() {
        // Each id is looked up in the inflated layout, and the view found is given to the
        // NativeAdView for binding.
        View content = View.inflate(getContext(), uiStyleLayout, null);
        NativeAdView adView = new NativeAdView(getContext());
        adView.setContentView(content);
        adView.setAdTitleView((android.widget.TextView) content.findViewById(R.id.ad_title));
        adView.setAdSubTitleView((android.widget.TextView) content.findViewById(R.id.ad_subtitle));
        adView.setAdBodyView((android.widget.TextView) content.findViewById(R.id.ad_body));
        adView.setAdActionView(content.findViewById(R.id.ad_action));
        adView.setAdChoiceView((android.view.ViewGroup) content.findViewById(R.id.ad_choice));
        adView.setAdPrimaryView((ContainerView.AcbNativeAdPrimaryView) content.findViewById(R.id.ad_primary_view));
        adView.setAdIconView((ContainerView.AcbNativeAdIconView) content.findViewById(R.id.ad_icon));
        return adView;
    }

    private void releaseShownAd() {
        // Native items are detached from their NativeAdView before release, and banners are
        // destroyed. Either way shownAd is cleared afterwards, so a second call does nothing.
        if (shownAd instanceof AdItem) {
            AdItem item = (AdItem) shownAd;
            if (item.getAdView() != null) {
                item.getAdView().detach(item);
            }
            item.release();
        } else if (shownAd instanceof BannerAd) {
            ((BannerAd) shownAd).destroy();
        }
        shownAd = null;
    }

    /** Told of the view's ads; both methods are optional. */
    public interface AcbExpressAdViewListener {
        /** The shown ad was clicked. */
        default void onAdClicked(AcbExpressAdView view) {
        }

        /** A new ad is shown. */
        default void onAdShown(AcbExpressAdView view) {
        }
    }
}
