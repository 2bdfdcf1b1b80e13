/*
 * Tests PreemptionLoader set up to repeat load rounds: up to 3 rounds, with a roundInterval of 1,
 * for a single facebooknative vendor at cpm 5. loader builds the config map and creates the loader
 * with the config's strategy and preemption settings. It records each delivered ad as title@cpm
 * and each end as "end". One test holds back the fill until the loader is running and checks that
 * a later round delivers the ad. The other stops between rounds and checks for a single end.
 */
package net.vallara.ads.loading;

import android.os.Looper;

import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.core.PlacementConfig;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static net.vallara.common.http.LocalServer.await;
import static net.vallara.ads.AdsTestApplication.placement;
import static net.vallara.ads.AdsTestApplication.vendor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class PreemptionLoaderTest {

    /**
     * Each test gets a new instance, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();

    private PreemptionLoader loader() {
        // Clears fills left by an earlier test, so no round can find an ad until the test queues
        // one.
        NativeAd.clearFills();
        Map<String, Object> map = placement(1, Collections.singletonList(vendor("facebooknative", 5, 1)), null);
        Map<String, Object> preemption = new HashMap<>();
        preemption.put("enabled", true);
        preemption.put("maxRounds", 3);
        preemption.put("roundInterval", 1);
        map.put("preemption", preemption);
        PlacementConfig config = PlacementConfig.create("Preempt", map);
        PreemptionLoader loader = new PreemptionLoader(RuntimeEnvironment.getApplication(),
                config.getLoadStrategy(), config.getPreemptionConfig());
        loader.setConfig(config);
        loader.setListener(new BaseLoader.Listener() {
            @Override
            public void onAdsLoaded(BaseLoader l, List<Ad> ads) {
                events.add(((AdItem) ads.get(0)).getTitle() + "@" + ads.get(0).getCpm());
            }

            @Override
            public void onLoadFailed(BaseLoader l, ErrorInfo error) {
                events.add("end");
            }
        });
        return loader;
    }

    @Test
    public void roundsRepeatUntilAnAdReachesTheFirstVendorsCpm() throws Exception {
        PreemptionLoader loader = loader();
        loader.startLoad(1f);
        // Waits for RUNNING so the rounds have started before any fill is queued.
        await(() -> loader.getState() == BaseLoader.LoadState.RUNNING);
        // Half a second of looper time with no fill must deliver no ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[]", events.toString());

        // The fill is queued only now, so only a round after the first can serve it.
        NativeAd.fillNextLoad("pricey", "", "", "", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> events.contains("end"));
        // The ad carries the vendor's cpm of 5, and the load ends exactly once.
        assertEquals("[pricey@5.0, end]", events.toString());
        assertEquals(BaseLoader.LoadState.IDLE, loader.getState());
    }

    @Test
    public void stoppingBetweenRoundsEndsTheLoadOnce() throws Exception {
        PreemptionLoader loader = loader();
        loader.startLoad(1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Stopped after half a second of looper time, before any fill was queued.
        loader.stopLoad();
        // Five more seconds of looper time let any round still scheduled run; the list must still
        // hold a single end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[end]", events.toString());
        assertEquals(BaseLoader.LoadState.IDLE, loader.getState());
    }
}
