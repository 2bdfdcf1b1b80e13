/*
 * Checks that a RewardAdCache preloads the placements of the rewarded-ads config and has no
 * placement from the native-ads config.
 */
package net.vallara.ads.rewardad;

import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.core.AdCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class RewardAdCacheTest {

    /** Shows the cache of a placement. */
    static class ProbedCache extends RewardAdCache {
        /**
         * Passes null as the first argument; the placement is looked up by name through
         * getPlacement.
         */
        AdCache cacheOf(String placementName) {
            return getAdCache(null, getPlacement(placementName));
        }
    }

    @Test
    public void rewardPlacementsPreloadFromTheRewardedAdsConfig() throws Exception {
        // The manager is initialised first, then the fills are cleared and exactly one ad is
        // queued, so the preload below can only get that ad.
        RewardAdManager.getInstance().init(RuntimeEnvironment.getApplication());
        NativeAd.clearFills();
        NativeAd.fillNextLoad("Reward ad", "", "", "", null, null);
        final ProbedCache cache = new ProbedCache();
        cache.activatePlacements(new String[]{"Reward"});
        await(() -> cache.cacheOf("Reward").getPoolSize() == 1);
        // Texture is a native-ads placement, so the reward cache is expected to have no placement
        // of that name.
        assertNull(cache.getPlacement("Texture"));
    }
}
