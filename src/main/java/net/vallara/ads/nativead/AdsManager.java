/*
 * Process-wide singleton that fronts a PlacementCache of native ad placements. init registers,
 * once, a config-change listener and a local broadcast receiver for country-code changes, and both
 * rebuild every cached placement config. The activate and deactivate calls forward placement names
 * to the cache. Loaders made by createLoader obtain their AdCache through fetchAd, and
 * filterNativeAds narrows their results to AdItem.
 */
package net.vallara.ads.nativead;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad2;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.config.ConfigFacade;
import com.tormerio.commons.utils.Logger;
import com.tormerio.app.framework.HSApplication;
import net.vallara.ads.core.AdCache;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class AdsManager {

    private static AdsManager instance = null;
    private boolean initialized = false;
    private PlacementCache cache = new PlacementCache();
    private CountryCodeReceiver receiver;

    private AdsManager() {
    }

    /**
     * Keeps only the AdItem instances, in their original order. Any other Ad2 is dropped, and an
     * empty list gives an empty list.
     */
    static List<AdItem> filterNativeAds(List<Ad2> ads) {
        List<AdItem> results = new ArrayList<>();
        for (Ad2 ad : ads) {
            if (ad instanceof AdItem) {
                results.add((AdItem) ad);
            }
        }
        return results;
    }

    public static PlacementLoader createLoader(String placementName) {
        return new PlacementLoader(placementName);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still produce a single instance.
     */
    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public AdCache fetchAd(Context context, String placementName) {
        return cache.loadAd(context, placementName);
    }

    /**
     * The flag is guarded by the instance lock, so the listener and receiver are registered once.
     * Later calls do nothing.
     */
    public synchronized void init(Application context) {
        if (!initialized) {
            Logger.info("AcbAdsInit", "AcbNativeAdManager  init ");
            initialized = true;
            ConfigFacade.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    cache.reloadCaches();
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
            receiver = new CountryCodeReceiver();
            // Registers against the application context rather than the caller's context.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
            Logger.info("AcbAdsInit", "AcbNativeAdManager  init  end");

        }

    }

    // 失活广告位
    public void deactivatePlacements(String... placementNames) {
        Logger.info("AcbAdsInit", "AcbNativeAdManager  deactivePlacementInProcess ");
        // A null or empty argument skips the cache call.
        if (placementNames != null && placementNames.length > 0) {
            this.cache.deactivatePlacements(placementNames);
        }
        Logger.info("AcbAdsInit", "AcbNativeAdManager  deactivePlacementInProcess end");
    }

    public void activatePlacements(String... placementNames) {
        Logger.info("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess ");
        // Activation runs init first, using the app context cast to Application.
        getInstance().init((Application) HSApplication.getAppContext());
        if (placementNames != null && placementNames.length > 0) {
            cache.activatePlacements(placementNames);
            // The names are also stored in config under CONFIG_PLACEMENTS, and only when at least
            // one name is given.
            ConfigFacade.put("CONFIG_PLACEMENTS", (Object) placementNames);
        }
        Logger.info("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess end");
    }

    /**
     * A non-static inner class, so it can reach the enclosing manager's cache. Every matching
     * broadcast triggers a full reload, and the intent's contents are not read.
     */
    class CountryCodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cache.reloadCaches();
        }

    }
}
