/*
 * Extends the ad with native-ad content and the state of its binding: the NativeAdView it is shown
 * in, the local paths of its fetched icon and cover image, and user-event listeners.
 * NativeAdView.bindAd() sets the view, calls the register hook and loadResources(); once the
 * fetches end, fillPrimaryView() and bindContainerView() draw from the stored paths. release()
 * runs its cleanup once, and destroy() also drops the listeners.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdView;
import net.vallara.ads.common.download.CachedFileLoader;
import net.vallara.common.utils.ErrorInfo;

/**
 * A native ad: texts, an icon and an image that a NativeAdView shows, and the vendor's hooks for
 * registering the shown views.
 */
public abstract class AdItem extends Ad2 {
    /** loadResources() flag: fetch the primary (cover) image too. */
    public static final int FLAG_LOAD_PRIMARY_IMAGE = 1;

    private final List<Listener> listeners = new ArrayList<>();
    private NativeAdView adView;
    private String iconPath;
    private String imagePath;
    private boolean released;

    /** A native ad loaded for the request. */
    public AdItem(VendorRequest vendorRequest) {
        super(vendorRequest);
    }

    /** The ad's body text. */
    public abstract String getBody();

    /** The ad's title. */
    public abstract String getTitle();

    /** The ad's subtitle. */
    public abstract String getSubtitle();

    /** The icon's URL, "" when none. */
    public abstract String getIconUrl();

    /** The cover image's URL, "" when none. */
    public abstract String getImageUrl();

    /** The call-to-action text. */
    public abstract String getCallToAction();

    /** The sponsor text. */
    public abstract String getSourceText();

    /**
     * Fetches the icon, and the cover image when the flag asks for it, into the cache folder, then
     * tells the listener (also when a fetch failed).
     */
    public void loadResources(int flag, boolean registerAsAction, final ResourceLoadListener listener) {
        // Icon first, then the cover image; an empty URL is skipped, so a missing image costs no
        // fetch.
        final List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(getIconUrl())) {
            urls.add(getIconUrl());
        }
        if ((flag & FLAG_LOAD_PRIMARY_IMAGE) != 0 && !TextUtils.isEmpty(getImageUrl())) {
            urls.add(getImageUrl());
        }
        // A one-element array lets the anonymous listeners decrement a shared count; e.g. icon
        // plus image starts it at 2, and the listener is told when the second fetch ends, whether
        // it succeeded or not.
        final int[] left = {urls.size()};
        // With nothing to fetch the listener is told at once, on the calling thread.
        if (urls.isEmpty()) {
            if (listener != null) {
                listener.onResourceLoaded(this);
            }
            return;
        }
        // The application context, not a view's context, is used for both the fetch and the cache
        // path.
        Context context = com.tormerio.app.framework.HSApplication.getAppContext();
        for (final String url : urls) {
            final CachedFileLoader loader = new CachedFileLoader(context, url, null);
            // The cache path is computed before the fetch but stored only on success, so iconPath
            // and imagePath stay null after a failed fetch.
            final String path = net.vallara.common.file.FileStore.getFilePath(context, url);
            loader.setListener(new CachedFileLoader.ResourceLoadListener() {
                @Override
                public void onSuccess() {
                    // A URL that is not the icon's is taken as the image's; when icon and image
                    // share a URL, both fetches set only iconPath.
                    if (url.equals(getIconUrl())) {
                        iconPath = path;
                    } else {
                        imagePath = path;
                    }
                    done();
                }

                @Override
                public void onError(ErrorInfo ec) {
                    done();
                }

                private void done() {
                    // The count drops on both success and error, so the listener is told once,
                    // when the last fetch ends.
                    if (--left[0] == 0 && listener != null) {
                        listener.onResourceLoaded(AdItem.this);
                    }
                }
            });
            loader.start();
        }
    }

    /** Whether the view lacks a view this vendor demands. */
    public boolean isMissingRequiredViews(NativeAdView adView) {
        return false;
    }

    /** Whether the vendor demands its AdChoices mark. */
    public boolean isAdChoiceRequired() {
        return false;
    }

    /** Called when the shown views are given back to the vendor. */
    public void onUnregisterView() {
    }

    /** The assets this vendor's ad must show. */
    public List<String> getRequiredAssets() {
        return Collections.emptyList();
    }

    /** Adds a listener told when the ad is closed or clicked. */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The view the ad is bound into, null when none. */
    public NativeAdView getAdView() {
        return adView;
    }

    /**
     * Package-private: set and cleared by NativeAdView.bindAd() and detach() to mirror the
     * container's own ad field.
     */
    void setAdView(NativeAdView adView) {
        this.adView = adView;
    }

    /** Frees the ad and the vendor's object; runs once. */
    @Override
    public void release() {
        // The flag makes repeated calls, e.g. release() followed by destroy(), free the vendor
        // object only once.
        if (!released) {
            released = true;
            super.release();
            onRelease();
        }
    }

    /** Releases the ad and forgets its listeners. */
    public void destroy() {
        release();
        // Only here is the Listener list cleared; release() alone clears just Ad's click
        // listeners.
        listeners.clear();
    }

    /** Hook where the vendor frees its object. */
    protected void onRelease() {
    }

    /** Fills the primary view: the fetched cover image. */
    protected void fillPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        // A new ImageView is made on every call and replaces the primary view's content; with no
        // fetched image it stays empty.
        ImageView imageView = new ImageView(context);
        if (imagePath != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        primaryView.setContentView(imageView);
    }

    /** Hook for the vendor's own views in the container (e.g. AdChoices). */
    protected void bindContainerView(NativeAdView adView) {
        // Draws the icon only when the container has an icon view and a fetch has set iconPath;
        // otherwise the icon view is left as it was.
        if (adView.getAdIconView() != null && iconPath != null) {
            adView.getAdIconView().setImageBitmap(BitmapFactory.decodeFile(iconPath));
        }
    }

    /** Hook where the vendor registers the shown views for impressions and clicks. */
    protected void onRegisterView(View root, List<View> clickableViews) {
    }

    @Override
    protected void notifyClicked() {
        super.notifyClicked();
        // Ad's click listeners are told first, then this Listener list, each over a copy.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onAdClicked(this);
        }
    }

    /** Told when the ad's resources are fetched. */
    public interface ResourceLoadListener {
        /** The resources are fetched (or could not be). */
        void onResourceLoaded(AdItem ad);
    }

    /** Told of the ad's user events. */
    public interface Listener {
        /** The user closed the ad. */
        void onAdClosed(Ad ad);

        /** The user clicked the ad. */
        default void onAdClicked(Ad ad) {
        }
    }
}
