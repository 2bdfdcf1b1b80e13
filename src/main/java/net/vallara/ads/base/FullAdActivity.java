/*
 * Shows one native ad as a full-screen interstitial and runs a caller-supplied callback when that
 * screen is destroyed. show() cannot pass an object through an Intent, so it parks the ad and
 * callback in static fields, and onCreate moves them into instance fields and clears the statics.
 * The screen closes from the close button or from the ad's own closed event. onDestroy detaches
 * and releases the ad before running the callback.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import net.vallara.ads.R;
import net.vallara.ads.base.view.NativeFullAdBinder;
import com.tormerio.commons.utils.Logger;

public class FullAdActivity extends Activity {
    /**
     * Set by show() and consumed once by onCreate. A second show() before the first screen's
     * onCreate overwrites the first ad.
     */
    static AdItem pendingAd;
    /** The close action handed over with pendingAd. */
    private static Runnable pendingOnClosed;

    /** Runs when this screen goes away. */
    private Runnable onClosed;

    /** Shows the ad full-screen (an interstitial); onClosed runs when the screen goes away. */
    public static void show(Context context, AdItem ad, Runnable onClosed) {
        pendingAd = ad;
        pendingOnClosed = onClosed;
        context.startActivity(new Intent(context, FullAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Owned by this screen from onCreate until onDestroy, which destroys it and sets it to null.
     */
    private AdItem ad;
    private LinearLayout rootView;

    protected void renderAd() {
        if (ad == null) {
            return;
        }
        rootView.removeAllViews();
        View adView = NativeFullAdBinder.inflateView(this, rootView, ad);
        rootView.addView(adView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("FullAdActivity", this + " onCreate");
        // Taking the statics and nulling them at once keeps a later recreation of this screen from
        // picking up an ad already owned and destroyed by another instance.
        ad = pendingAd;
        pendingAd = null;
        onClosed = pendingOnClosed;
        pendingOnClosed = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_native_full_ads);

        rootView = (LinearLayout) findViewById(R.id.root_view);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // With no pending ad the screen still shows its layout and close button, but renders
        // nothing and adds no listener.
        if (ad != null) {
            ad.addListener(new AdItem.Listener() {
                @Override
                public void onAdClosed(Ad adinfo) {
                    finish();
                }
            });
            renderAd();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("FullAdActivity", this + " onDestory");
        // Detach from the view first, then release and destroy, so the ad is torn down only after
        // it is no longer shown.
        if (ad != null) {
            if (ad.getAdView() != null)
                ad.getAdView().detach(ad);
            ad.release();
            ad.destroy();
            ad = null;
        }
        // Runs however the screen went away: close button, the ad's closed event, or the system
        // finishing it.
        if (onClosed != null) {
            onClosed.run();
        }

        super.onDestroy();
    }
}
