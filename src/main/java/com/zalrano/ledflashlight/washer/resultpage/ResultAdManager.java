/*
 * Keeps one native ad for the result page in a process-wide singleton. loadAd asks the placement
 * for one ad and stores the first item returned, getAd hands it out, and releaseAd frees it. If
 * requestShow is called while a load is running, the success callback releases the ad as soon as
 * it arrives.
 */
package com.zalrano.ledflashlight.washer.resultpage;

import com.tormerio.commons.utils.Logger;
import java.util.ArrayList;
import java.util.List;


import net.vallara.ads.nativead.PlacementLoader;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.base.AdItem;

public class ResultAdManager {

    /**
     * Created lazily by getInstance under a class lock with a second null check, so concurrent
     * first calls build only one instance.
     */
    private static ResultAdManager instance;
    private static final String TAG = ResultAdManager.class.getSimpleName();

    private AdItem resultAd = null;
    /**
     * Set by requestShow and cleared first by loadAd, so only a request made after the load
     * started takes effect.
     */
    private boolean showOnLoad;

    private List<String> cardIds = new ArrayList<>();

    private ResultAdManager() {

    }

    public static ResultAdManager getInstance() {

        if (instance == null) {
            synchronized (ResultAdManager.class) {
                if (instance == null) {
                    instance = new ResultAdManager();
                }
            }
        }
        return instance;
    }

    public void loadAd() {

        showOnLoad = false;
        AdsManager.createLoader("Simple_A(NativeAds)BoostDone").load(1, new PlacementLoader.PlacementCallback() {
            @Override
            public void onSuccess(final PlacementLoader placementLoader, List<AdItem> adItem) {

                // An empty result stores no ad, so getAd returns null even after this success.
                resultAd = adItem.isEmpty() ? null : adItem.get(0);
                Logger.debug(TAG, "result page load ad success, " + String.valueOf(resultAd));
                if (showOnLoad) {
                    releaseAd();
                    showOnLoad = false;
                }
            }

            @Override
            public void onFailure(PlacementLoader placementLoader, net.vallara.common.utils.ErrorInfo error) {
                if (error != null) {
                    Logger.debug(TAG, "result page load ad failed, error = " + error);
                }
            }

        });
    }

    public AdItem getAd() {
        return resultAd;
    }

    public void releaseAd() {
        if (resultAd != null) {
            resultAd.release();
            resultAd = null;
        }
    }

    public void requestShow() {
        showOnLoad = true;
    }
}
