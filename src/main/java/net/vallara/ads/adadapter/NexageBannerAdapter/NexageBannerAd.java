/*
 * Wraps a Millennial Media InlineAd that has already loaded, together with the container view it
 * rendered into, as a banner ad for the shared ad base classes. The constructor gives the ad a
 * one-minute expiry and sets a listener whose only active callback forwards clicks through
 * notifyClicked. getView returns the stored container. release clears both references on the main
 * thread.
 */
package net.vallara.ads.adadapter.NexageBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.millennialmedia.InlineAd;

import net.vallara.ads.base.BannerAd;
import net.vallara.ads.base.VendorRequest;

public class NexageBannerAd extends BannerAd {

    private View adView;
    private InlineAd inlineAd;

    public NexageBannerAd(VendorRequest vendorRequest, InlineAd inlineAd, View adView) {
        super(vendorRequest);
        this.adView = adView;
        this.inlineAd = inlineAd;
        // 60 * 1000 = 60000 ms, so the ad expires one minute after it is wrapped.
        this.expiryMillis = 60 * 1000;
        // Sets a new listener on the same InlineAd the adapter was listening to. After the
        // handoff, clicks reach this object and every other callback is ignored.
        this.inlineAd.setListener(new InlineAd.InlineListener() {
            @Override
            public void onAdLeftApplication(InlineAd inlineAd) {

            }

            @Override
            public void onClicked(InlineAd inlineAd) {
                notifyClicked();
            }

            @Override
            public void onCollapsed(InlineAd inlineAd) {

            }

            @Override
            public void onExpanded(InlineAd inlineAd) {

            }

            @Override
            public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {

            }

            @Override
            public void onRequestSucceeded(InlineAd inlineAd) {

            }

            @Override
            public void onResize(InlineAd inlineAd, int i, int i1) {

            }

            @Override
            public void onResized(InlineAd inlineAd, int i, int i1, boolean b) {

            }
        });
    }


    @Override
    public View getView(Context paramContext) {
        // The Context argument is not used: the one container view is returned on every call, and
        // null once release has run.
        return adView;
    }

    @Override
    protected void release() {
        super.release();
        // The clearing is posted to the main looper, so it runs after work already queued there. A
        // getView call made before it runs still returns the view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adView = null;
                if (inlineAd != null) {
                    inlineAd.setListener(null);
                    inlineAd = null;
                }

            }
        });
    }
}
