package net.vallara.ads.base;

/**
 * An interstitial (full-screen) ad: a(listener) sets who hears its events, e() shows it and p()
 * releases it. No vendor of this tree loads one.
 */
public abstract class j extends Ad2 {

    private a_2 listener;

    /** An interstitial loaded for the request. */
    public j(VendorRequest vendorRequest) {
        super(vendorRequest);
    }

    /** Sets who hears the ad's events. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Shows the ad full-screen. */
    public abstract void e();

    /** Releases the ad. */
    public void p() {
        listener = null;
        release();
    }

    /** The listener set by a(), or null. */
    protected a_2 getListener() {
        return listener;
    }

    /** Told of an interstitial's events. */
    public interface a_2 {
        /** The ad was shown. */
        void a();

        /** The ad was closed. */
        void b();

        /** The ad failed to show. */
        void c();
    }
}
