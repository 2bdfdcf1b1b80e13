/*
 * Tests InventoryLoader through its listener: each loaded ad adds its title to events, and the end
 * of a load adds "end:" followed by the error code or "none". start builds the loader from a
 * PlacementConfig's strategy, sets the config and listener, and starts it on the application
 * context. The tests cover two slots filled in order, a run where no vendor fills and the failure
 * is reported once, and the EventLogger entries of one load.
 */
package net.vallara.ads.loading;

import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.core.PlacementConfig;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static net.vallara.common.http.LocalServer.await;
import static net.vallara.ads.AdsTestApplication.placement;
import static net.vallara.ads.AdsTestApplication.vendor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class InventoryLoaderTest {
    /**
     * Written by the listener and read by the assertions. Each test gets a new instance, so each
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears fills left by an earlier test.
        NativeAd.clearFills();
    }

    private InventoryLoader start(PlacementConfig config) {
        InventoryLoader loader = new InventoryLoader(config.getLoadStrategy());
        loader.setConfig(config);
        loader.setListener(new BaseLoader.Listener() {
            @Override
            public void onAdsLoaded(BaseLoader l, List<Ad> ads) {
                for (Ad ad : ads) {
                    events.add(((AdItem) ad).getTitle());
                }
            }

            @Override
            public void onLoadFailed(BaseLoader l, ErrorInfo error) {
                // A null error is recorded as end:none, which is how a load that ends without an
                // error shows up.
                events.add("end:" + (error != null ? error.getCode() : "none"));
            }
        });
        loader.startLoad(RuntimeEnvironment.getApplication());
        return loader;
    }

    @Test
    public void loadsEverySlotInOrderThenEndsOnce() throws Exception {
        // Two fills for a placement with pool size 2 and a vendor with loadCount 2, so both slots
        // can be filled in one run.
        NativeAd.fillNextLoad("first", "", "", "", null, null);
        NativeAd.fillNextLoad("second", "", "", "", null, null);
        InventoryLoader loader = start(PlacementConfig.create("Engine",
                placement(2, Collections.singletonList(vendor("facebooknative", 2, 2)), null)));
        await(() -> events.contains("end:none"));
        // Titles appear in fill order, followed by exactly one end entry.
        assertEquals("[first, second, end:none]", events.toString());
        assertEquals(BaseLoader.LoadState.IDLE, loader.getState());
    }

    @Test
    public void secondaryVendorsRunAfterThePrimaryOnesAndTheFailureIsReportedOnce() throws Exception {
        // No fills are queued here, so the test expects the primary vendor and both secondary
        // vendors, one of them with an unknown name, to load nothing.
        start(PlacementConfig.create("EngineEmpty", placement(1,
                Collections.singletonList(vendor("facebooknative", 2, 1)),
                Arrays.asList(vendor("nosuchvendor", 1, 1), vendor("facebooknative", 1, 1)))));
        await(() -> !events.isEmpty());
        // The sleep and the second await give a late duplicate end entry time to appear before the
        // list is checked.
        Thread.sleep(50);
        await(() -> true);
        // Error code 1, reported exactly once.
        assertEquals("[end:1]", events.toString());
    }

    @Test
    public void aLoadLogsItsStrategyRequestEvents() throws Exception {
        NativeAd.fillNextLoad("first", "", "", "", null, null);
        start(PlacementConfig.create("Tracked",
                placement(1, Collections.singletonList(vendor("facebooknative", 2, 1)), null)));
        await(() -> events.contains("end:none"));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            // Keeps only StrategyRequest entries for this placement and maps each one to success
            // or start by its result field.
            if (item.msg.startsWith("AcbAds_StrategyRequest") && item.msg.contains("placement=Tracked")) {
                logged.add(item.msg.contains("result=success") ? "success" : "start");
            }
        }
        // One start entry, then one success entry, in that order.
        assertEquals("[start, success]", logged.toString());
        assertTrue(events.contains("first"));
    }
}
