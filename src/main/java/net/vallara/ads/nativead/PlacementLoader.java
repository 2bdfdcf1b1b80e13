/*
 * Loads ads for one named placement. It takes its AdCache from the AdsManager singleton on first
 * use and adapts the base loader's callback into a callback that carries only native ad items.
 */
package net.vallara.ads.nativead;

import java.util.List;

import net.vallara.ads.base.Ad2;
import net.vallara.ads.base.AdItem;
import net.vallara.common.utils.ErrorInfo;
import net.vallara.ads.core.AdCache;
import net.vallara.ads.core.BaseLoader;

public class PlacementLoader extends BaseLoader {

    PlacementLoader(String placementName) {
        super(placementName);
    }

    @Override
    protected AdCache getCache() {
        // Fetched once and then reused for the life of this loader.
        if (adCache == null) {
            adCache = AdsManager.getInstance().fetchAd(context, placementName);
        }
        return adCache;
    }

    public void load(int adCount, final PlacementCallback callback) {
        // A null callback is passed on as null, so results go unreported. On success the list is
        // filtered to AdItem: for example, three ads of which one is not an AdItem give two.
        loadAds(adCount, callback != null ? new BaseLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(BaseLoader loader, List<Ad2> ads) {
                List<AdItem> nativeAds = AdsManager.filterNativeAds(ads);
                callback.onSuccess((PlacementLoader) loader, nativeAds);
            }

            @Override
            public void onLoadFailed(BaseLoader loader, ErrorInfo error) {
                callback.onFailure((PlacementLoader) loader, error);
            }
        } : null);
    }

    public interface PlacementCallback {

        void onSuccess(PlacementLoader loader, List<AdItem> ads);

        void onFailure(PlacementLoader loader, ErrorInfo error);
    }
}
