/*
 * Builds the views that display a native ad and connects them to an AdItem. CustomLayout inflates
 * a layout resource into a NativeAdView and hands it the views found by id; NativeAdView.bindAd()
 * then fills those views from the ad, and the container keeps the ad while the ad keeps the
 * container, so an ad sits in at most one container and a container holds at most one ad. The
 * primary and icon view types are what the ad draws its fetched images into.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The views a native ad is shown in: NativeAdView holds the ad's layout and binds an AdItem into it.
 */
public final class ContainerView {

    /**
     * Private: the class only groups the nested view types and is never instantiated.
     */
    private ContainerView() {
    }

    /**
     * Wraps an ad layout; the setters name the views that show the ad's parts.
     */
    public static class NativeAdView extends FrameLayout {
        private TextView titleView;
        private TextView subTitleView;
        private TextView bodyView;
        private View actionView;
        private ViewGroup choiceView;
        private ViewGroup arrowView;
        private View cornerView;
        private AcbNativeAdIconView iconView;
        private AcbNativeAdPrimaryView primaryView;
        /**
         * Mirrors AdItem's adView field; both are set in bindAd() and cleared in detach().
         */
        private AdItem ad;

        /** An empty container. */
        public NativeAdView(Context context) {
            super(context);
        }

        /** Puts the ad's layout into the container. */
        public void setContentView(View view) {
            // Any previous content is removed, so afterwards the container holds just this view.
            removeAllViews();
            addView(view);
        }

        /** The view showing the title. */
        public void setAdTitleView(TextView view) {
            titleView = view;
        }

        /** The view showing the subtitle. */
        public void setAdSubTitleView(TextView view) {
            subTitleView = view;
        }

        /** The view showing the body. */
        public void setAdBodyView(TextView view) {
            bodyView = view;
        }

        /** The call-to-action view. */
        public void setAdActionView(View view) {
            actionView = view;
        }

        /** The container for the AdChoices mark. */
        public void setAdChoiceView(ViewGroup view) {
            choiceView = view;
        }

        /** The container for the arrow mark. */
        public void setAdArrowView(ViewGroup view) {
            arrowView = view;
        }

        /** The corner mark view. */
        public void setAdCornerView(View view) {
            cornerView = view;
        }

        /** The view showing the icon. */
        public void setAdIconView(AcbNativeAdIconView view) {
            iconView = view;
        }

        /** The view showing the cover image or media. */
        public void setAdPrimaryView(AcbNativeAdPrimaryView view) {
            primaryView = view;
        }

        /** The body view. */
        public TextView getAdBodyView() {
            return bodyView;
        }

        /** The primary view. */
        public AcbNativeAdPrimaryView getAdPrimaryView() {
            return primaryView;
        }

        /** The call-to-action view. */
        public View getAdActionView() {
            return actionView;
        }

        /** The AdChoices container. */
        public ViewGroup getAdChoiceView() {
            return choiceView;
        }

        /** The corner mark view. */
        public View getAdCornerView() {
            return cornerView;
        }

        /** The title view. */
        public TextView getAdTitleView() {
            return titleView;
        }

        /** The icon view. */
        public AcbNativeAdIconView getAdIconView() {
            return iconView;
        }

        /**
         * Shows the ad in the named views and registers them with the vendor: the call-to-action
         * view is the clickable one, or the whole container when registerWholeView is true. The
         * ad's icon and cover image are fetched, and shown when they come while the ad is still here.
         */
        public void bindAd(AdItem item, boolean registerWholeView) {
            // The earlier ad is detached first, so its views are unregistered before the new ad
            // registers them.
            if (ad != null) {
                detach(ad);
            }
            // An ad shown in another container is taken out of it, keeping each ad in one
            // container.
            if (item.getAdView() != null && item.getAdView() != this) {
                item.getAdView().detach(item);
            }
            ad = item;
            item.setAdView(this);
            // Only logged; binding goes on even when required views are missing.
            if (item.isMissingRequiredViews(this)) {
                Logger.warn("AcbAds", "ad view lacks views the vendor requires");
            }
            // setText skips views that were never named, so a layout may leave out any text part.
            setText(titleView, item.getTitle());
            setText(subTitleView, item.getSubtitle());
            setText(bodyView, item.getBody());
            // The call-to-action text is set only on a TextView; any other view type only serves
            // as the click target.
            if (actionView instanceof TextView) {
                ((TextView) actionView).setText(item.getCallToAction());
            }
            // Drawn now from whatever paths are already fetched, e.g. for an ad bound before, and
            // again once loadResources ends.
            showImages(item);
            List<View> clickable = new ArrayList<>();
            // The list is empty when registerWholeView is true or no action view was set; what the
            // vendor makes of an empty list is up to its onRegisterView.
            if (!registerWholeView && actionView != null) {
                clickable.add(actionView);
            }
            item.onRegisterView(this, clickable);
            item.loadResources(AdItem.FLAG_LOAD_PRIMARY_IMAGE, false, new AdItem.ResourceLoadListener() {
                @Override
                public void onResourceLoaded(AdItem loaded) {
                    // The fetch may end after another ad was bound or this one detached; comparing
                    // with the current ad keeps a late fetch from drawing a stale ad's images.
                    if (loaded == ad) {
                        showImages(loaded);
                    }
                }
            });
        }

        private void showImages(AdItem item) {
            if (primaryView != null) {
                // Each call replaces the primary content with a fresh ImageView, so showing images
                // twice doesn't stack children.
                item.fillPrimaryView(getContext(), primaryView);
            }
            item.bindContainerView(this);
        }

        /** Takes the ad out of this container and unregisters its views. */
        public void detach(AdItem item) {
            // Items not bound here are ignored, so detaching an ad that moved to another container
            // leaves that container alone.
            if (item != null && item == ad) {
                item.onUnregisterView();
                item.setAdView(null);
                ad = null;
            }
        }

        private static void setText(TextView view, String text) {
            if (view != null) {
                view.setText(text);
            }
        }
    }

    /**
     * Holds the ad's primary content: a cover image or the vendor's media view.
     */
    public static class AcbNativeAdPrimaryView extends FrameLayout {
        private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        /** An empty primary view. */
        public AcbNativeAdPrimaryView(Context context) {
            super(context);
        }

        /** A primary view from a layout. */
        public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** A primary view from a layout with a style. */
        public AcbNativeAdPrimaryView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /** Shows the view as the content. */
        public void setContentView(View view) {
            removeAllViews();
            if (view instanceof ImageView) {
                ((ImageView) view).setScaleType(scaleType);
            }
            // The content fills the primary view; an ImageView first gets the current scale type,
            // CENTER_CROP unless changed.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /** How an image content is scaled. */
        public void setImageViewScaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            // The new scale type reaches images already shown as well as later content.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ImageView) {
                    ((ImageView) getChildAt(i)).setScaleType(scaleType);
                }
            }
        }
    }

    /**
     * Shows the ad's icon.
     */
    public static class AcbNativeAdIconView extends ImageView {

        /** An empty icon view. */
        public AcbNativeAdIconView(Context context) {
            super(context);
        }

        /** An icon view from a layout. */
        public AcbNativeAdIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** An icon view from a layout with a style. */
        public AcbNativeAdIconView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * A custom ad layout: the layout resource and the ids of its views that show the ad's parts.
     */
    public static class CustomLayout {
        final int layoutId;
        int titleId;
        int actionId;
        int cornerId;
        int iconId;
        int primaryId;
        int subtitleId;

        /** A spec for the layout resource. */
        public CustomLayout(int layoutId) {
            this.layoutId = layoutId;
        }

        /** The id of the title view. */
        public void setTitleId(int id) {
            titleId = id;
        }

        /** The id of the call-to-action view. */
        public void setActionId(int id) {
            actionId = id;
        }

        /** The id of the corner mark view. */
        public void setCornerId(int id) {
            cornerId = id;
        }

        /** The id of the icon view (an AcbNativeAdIconView). */
        public void setIconId(int id) {
            iconId = id;
        }

        /** The id of the primary view (an AcbNativeAdPrimaryView). */
        public void setPrimaryId(int id) {
            primaryId = id;
        }

        /** The id of the subtitle view. */
        public void setSubtitleId(int id) {
            subtitleId = id;
        }

        /** Inflates the layout into a new NativeAdView with the named views set. */
        public NativeAdView inflate(Context context) {
            // Inflated without a parent, then placed into the new container.
            View content = View.inflate(context, layoutId, null);
            NativeAdView adView = new NativeAdView(context);
            adView.setContentView(content);
            // Each found view is cast to the type its setter needs, so an id pointing to another
            // view type throws ClassCastException, while an id absent from the layout gives null.
            adView.setAdTitleView((TextView) find(content, titleId));
            adView.setAdActionView(find(content, actionId));
            adView.setAdCornerView(find(content, cornerId));
            adView.setAdIconView((AcbNativeAdIconView) find(content, iconId));
            adView.setAdPrimaryView((AcbNativeAdPrimaryView) find(content, primaryId));
            adView.setAdSubTitleView((TextView) find(content, subtitleId));
            return adView;
        }

        private static View find(View content, int id) {
            // An id of 0 means unset, as int fields start at 0; there is no body, choice or arrow
            // id here, so those views stay unset in inflated containers.
            return id != 0 ? content.findViewById(id) : null;
        }
    }
}
