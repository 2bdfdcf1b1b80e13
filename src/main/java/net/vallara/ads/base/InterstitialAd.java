/*
 * An abstract full-screen ad built on Ad2. Subclasses implement show() and report events to
 * whatever getListener() returns, which is the listener last given to setListener(). destroy()
 * clears that listener before it calls release(), so a subclass that reads getListener()
 * afterwards gets null and must check for it.
 */
package net.vallara.ads.base;

/**
 * An interstitial (full-screen) ad: setListener(listener) sets who hears its events, show() shows it and destroy()
 * releases it. No vendor of this tree loads one.
 */
public abstract class InterstitialAd extends Ad2 {

    /**
     * Null until setListener() is called, and null again after destroy().
     */
    private Listener listener;

    /** An interstitial loaded for the request. */
    public InterstitialAd(VendorRequest vendorRequest) {
        super(vendorRequest);
    }

    /** Sets who hears the ad's events. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the ad full-screen. */
    public abstract void show();

    /** Releases the ad. */
    public void destroy() {
        listener = null;
        release();
    }

    /** The listener set by setListener(), or null. */
    protected Listener getListener() {
        return listener;
    }

    /** Told of an interstitial's events. */
    public interface Listener {
        /** The ad was shown. */
        void onAdShown();

        /** The ad was closed. */
        void onAdClosed();

        /** The ad failed to show. */
        void onAdFailedToShow();
    }
}
