package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DT Bid Ad Loader.
 * <p>
 * Builds the ad slots for the requested sizes and loads them through a DtbAdScheduler.
 */
class AdLoaderImpl implements DTBAdLoader {
    private final Context context;
    private DtbAdScheduler adScheduler;

    private final MobileAdsLogger logger = new MobileAdsLoggerFactory().createMobileAdsLogger(getClass()
            .getSimpleName());

    // Set of sizes
    private final List<DTBAdSize> adSizes = new ArrayList<DTBAdSize>();

    // Custom Targetting Options
    private final Map<String, String> customTargets = new HashMap<String, String>();


    // Built AdSlots to retrieve UUIDs
    private final List<AdSlot> adSlots = new ArrayList<AdSlot>();

    // Map of Sizes to UUIDs
    private final Map<String, String> sizeSlotUUIDMap = new HashMap<String, String>();

    // Submit Metrics enabled
    private boolean submitMetrics = true;

    // Whether the bids are refreshed automatically
    private boolean isAutoRefresh = false;

    // The duration of time between ad refreshes
    private int refreshDuration = 0;

    // Track whether this AdLoader has already been used, as AdLoader objects should
    // not be reused
    private boolean requestHasBeenUsed = false;

    /**
     * Creates an ad loader
     * @param context a valid {@link Context} for the ad load.
     */
    public AdLoaderImpl(final Context context) {
        if(context == null) {
            logger.e("Context is null ");
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;
    }

    /**
     * Adds an ad slot for the given size and maps the size to the slot ID
     * in the sizeSlotUUIDMap.
     *
     * @param slotID Slot ID
     * @param width  Width
     * @param height Height
     */
    private void putAdSize(final String slotID, int width, int height) {
        final AdSize size = new AdSize(width, height);
        final AdController controller = new AdController(context, size);
        final AdTargetingOptions options = new AdTargetingOptions();
        options.setAdvancedOption("slot", slotID);
        options.setAdvancedOption("enableVideoAds", Boolean.FALSE.toString());
        final AdSlot slot = new AdSlot(controller, options);
        // Slot numbers run consecutively from 1. For example, three sizes get 1, 2 and 3.
        slot.setSlotNumber(adSlots.size() > 0 ? adSlots.get(adSlots.size() - 1).getSlotNumber() + 1 : 1);

        adSlots.add(slot);

        // The key is "WxH", so 320 by 50 gives "320x50". A repeated size adds two slots, but the
        // map keeps only the last slot ID.
        sizeSlotUUIDMap.put(width + "x" + height, slotID);
    }

    private void putInterestitialAd(final String slotID) {
        final AdTargetingOptions options = new AdTargetingOptions();
        options.setAdvancedOption("slot", slotID);
        options.setAdvancedOption("enableVideoAds", Boolean.FALSE.toString());
        final AdSlot slot = new AdSlot(new AdController(context, AdSize.SIZE_INTERSTITIAL), options);
        slot.setSlotNumber(adSlots.size() > 0 ? adSlots.get(adSlots.size() - 1).getSlotNumber() + 1 : 1);

        adSlots.add(slot);

        // All interstitials share the key "9999x9999", so only the last interstitial's slot ID
        // stays in the map.
        sizeSlotUUIDMap.put(9999 + "x" + 9999, slotID);
    }

    public boolean isSubmitMetrics() {
        return submitMetrics;
    }

    @Override
    public void loadAd(final DTBAdCallback callback) {
        if (requestHasBeenUsed) {
            logger.e("This AdLoader object is already used. Please create a new instance to load the Ad.");
            // If this request is already used, return here to keep the request isolated.
            return;
        }
        // If not, set this instance as used
        requestHasBeenUsed = true;

        if (adSizes.size() <= 0) {
            throw new IllegalArgumentException("Please set one or more AdSizes in the request.");
        }

        // Add ad sizes to AdSlot list
        for (final DTBAdSize size : adSizes) {
            if (size.isInterstitialAd()) {
                putInterestitialAd(size.getSlotUUID());
            } else {
                putAdSize(size.getSlotUUID(), size.getWidth(), size.getHeight());
            }
        }

        AdRegistration.registerApp(context);

        final DtbAdRequestParameters dtbAdRequestParameters =
                new DtbAdRequestParameters.Builder()
                        .context(context)
                        .callback(callback)
                        .adSlots(adSlots)
                        .sizeSlotUUIDMap(sizeSlotUUIDMap)
                        .customTargetMap(customTargets)
                        .submitMetrics(isSubmitMetrics())
                        .create();

        adScheduler = new DtbAdScheduler(dtbAdRequestParameters);
        // Auto-refresh is read only here. setAutoRefresh() without a duration leaves
        // refreshDuration at 0, or at a value set earlier.
        if (isAutoRefresh) {
            adScheduler.setAutoRefresh();
            adScheduler.setAutoRefreshDuration(refreshDuration);
        }
        adScheduler.start();
    }

    /**
     * Sets the custom targeting option for an SDK.
     *
     * @param key Key
     * @param option Value
     */
    @Override
    public void putCustomTarget(final String key, final String option) {
        customTargets.put(key, option);
    }

    /**
     * Whether to automatically refresh the ad server bids.
     */
    @Override
    public void setAutoRefresh() {
        isAutoRefresh = true;
    }

    /**
     * Whether to automatically refresh the ad server bids at the
     * given duration.
     * @param refreshDuration Duration between refreshes.
     */
    @Override
    public void setAutoRefresh(int refreshDuration) {
        isAutoRefresh = true;
        this.refreshDuration = refreshDuration;
    }

    /**
     * Sets the ad sizes to be requested.
     *
     * @param sizes a list of {@link DTBAdSize} objects which represents the sizes of one or more banner ads.
     */
    @Override
    public void setSizes(final DTBAdSize... sizes) {
        // Each call replaces the previous sizes. A null element throws after the elements before
        // it were already added.
        adSizes.clear();

        logger.i("Setting " + sizes.length + " AdSize(s) to the ad request.");
        for (final DTBAdSize size : sizes) {
            if(size == null) {
                throw new IllegalArgumentException("DTBAdSize cannot be null.");
            }

            adSizes.add(size);
        }
    }

    /**
     * An opt-out metrics collection mechanism.
     *
     * @param submitMetrics True is enabled by default, false to disable the metrics collection.
     */
    public void setSubmitMetrics(final boolean submitMetrics) {
        this.submitMetrics = submitMetrics;
    }

    /**
     * Stops the scheduled ad refreshes.
     */
    @Override
    public void stop() {
        // This does nothing before loadAd has created the scheduler.
        if (adScheduler != null) {
            adScheduler.stop();
        }
    }
}
