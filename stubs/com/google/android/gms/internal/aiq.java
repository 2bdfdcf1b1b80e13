// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.e;

/**
 * The publisher interstitial's engine; this stand-in loads no ad: a load ends in
 * onAdFailedToLoad(3) (no fill), posted.
 */
public class aiq {
    private AdListener adListener;
    private com.google.android.gms.ads.doubleclick.a_2 appEventListener;
    private String adUnitId;

    /** The engine of the interstitial. */
    public aiq(Context context, e owner) {
    }

    /** The ad listener. */
    public AdListener a() {
        return adListener;
    }

    /** Sets the ad listener. */
    public void a(AdListener listener) {
        adListener = listener;
    }

    /** Sets the app event listener. */
    public void a(com.google.android.gms.ads.doubleclick.a_2 listener) {
        appEventListener = listener;
    }

    /** Loads an ad for the request; the listener hears onAdFailedToLoad(3) later. */
    public void a(cw request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(3);
                }
            }
        });
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The ad unit id. */
    public String b() {
        return adUnitId;
    }

    /** The app event listener. */
    public com.google.android.gms.ads.doubleclick.a_2 c() {
        return appEventListener;
    }

    /** Whether an ad is loaded: never here. */
    public boolean d() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void e() {
    }
}
