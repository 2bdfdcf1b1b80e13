/*
 * A singleton that passes one placement name at a time to AdsManager's activation and
 * deactivation.
 */
package net.vallara.ads.expressad;

import net.vallara.ads.nativead.AdsManager;

/**
 * Turns express ad placements on and off. Express ads are the placements of the nativeAds config,
 * shown by AcbExpressAdView.
 */
public class ExpressAdManager {
    private static final ExpressAdManager instance = new ExpressAdManager();

    private ExpressAdManager() {
    }

    /** The one manager. */
    public static ExpressAdManager getInstance() {
        return instance;
    }

    /** Activates the placement: its ads are preloaded as its config asks. */
    public void activatePlacement(String placementName) {
        AdsManager.getInstance().activatePlacements(placementName);
    }

    /** Deactivates the placement. */
    public void deactivatePlacement(String placementName) {
        // The name is wrapped in a one-element array because deactivatePlacements takes an array
        // of names.
        AdsManager.getInstance().deactivatePlacements(new String[]{placementName});
    }
}
