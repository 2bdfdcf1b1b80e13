/*
 * Robolectric tests of ad placements run under AdsTestApplication. NativeAd.fillNextLoad queues
 * the ad a vendor load will return, and AdsManager or a loader created for a placement asks for
 * ads. A shared callback writes each ad's title, or "ended" or "failed", into results. The tests
 * wait with LocalServer.await, which idles the main looper so that posted callbacks run on the
 * test thread. The config name is static state on AdsTestApplication: a test may switch it, and
 * tearDown puts it back.
 */
package net.vallara.ads.nativead;

import android.content.Context;
import android.content.Intent;

import com.facebook.ads.NativeAd;
import com.tormerio.app.framework.FrameworkInitializer;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.base.AdItem;
import net.vallara.common.event.PermissionHelper;
import net.vallara.common.utils.ErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class AdsManagerTest {
    /**
     * Shared by the callback and the assertions. JUnit builds a new test instance for each test,
     * so the list starts empty every time.
     */
    private final List<String> results = new ArrayList<>();
    private final PlacementLoader.PlacementCallback callback = new PlacementLoader.PlacementCallback() {
        @Override
        public void onSuccess(PlacementLoader loader, List<AdItem> ads) {
            for (AdItem ad : ads) {
                results.add(ad.getTitle());
            }
        }

        @Override
        public void onFailure(PlacementLoader loader, ErrorInfo error) {
            // A null error marks the normal end of a load after its ads were delivered, and a
            // non-null one marks a failure. For example, one ad and then the end gives [Texture
            // ad, ended].
            results.add(error != null ? "failed" : "ended");
        }
    };

    @Before
    public void setUp() {
        // Empties the fill queue so that a test only gets the ads it queues itself.
        NativeAd.clearFills();
    }

    @After
    public void tearDown() {
        // Restores the config the other tests are written against, after a test switched it.
        AdsTestApplication.configName = "config-r.ya";
    }

    @Test
    public void activatedPlacementPreloadsFromTheAppConfigAndTheLoaderTakesTheAd() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NativeAd.fillNextLoad("Texture ad", "sub", "body", "Install", null, null);
        AdsManager.getInstance().activatePlacements("Texture");
        // The pool of the activated placement reaching 1 shows that it preloaded the queued ad
        // before any loader asked for it.
        await(() -> AdsManager.getInstance().fetchAd(app, "Texture").getPoolSize() == 1);

        // The loader takes the pooled ad, so the pool is expected back at 0 afterwards.
        AdsManager.createLoader("Texture").load(1, callback);
        await(() -> !results.isEmpty());
        assertEquals("[Texture ad, ended]", results.toString());
        assertEquals(0, AdsManager.getInstance().fetchAd(app, "Texture").getPoolSize());
        // Deactivated so that the placement does not stay active into later tests.
        AdsManager.getInstance().deactivatePlacements("Texture");
    }

    @Test
    public void loadFailsOnceWhenNoVendorHasAnAd() throws Exception {
        // Asks for 2 ads with nothing queued. A single "failed" entry is expected, not one per ad.
        AdsManager.createLoader("Simple_A(NativeAds)BoostDone").load(2, callback);
        await(() -> !results.isEmpty());
        Thread.sleep(50);
        await(() -> true);
        assertEquals("[failed]", results.toString());
    }

    @Test
    public void configChangeDropsAPlacementThatLeftTheConfig() throws Exception {
        NativeAd.fillNextLoad("Cable ad", "sub", "body", "Install", null, null);
        AdsManager.createLoader("CableReport").load(1, callback);
        await(() -> !results.isEmpty());

        // Switches to a config without CableReport. The broadcast below announces the change.
        AdsTestApplication.configName = "config.ya";
        Context app = RuntimeEnvironment.getApplication();
        // setPackage keeps the intent inside this app, and the permission argument lets only
        // receivers holding that permission get it.
        app.sendBroadcast(new Intent(FrameworkInitializer.CONFIG_CHANGED).setPackage(app.getPackageName()),
                PermissionHelper.getPermissionName(app));
        await(() -> true);
        NativeAd.fillNextLoad("Stale ad", "sub", "body", "Install", null, null);
        AdsManager.createLoader("CableReport").load(1, callback);
        // Even with an ad queued, the second load is expected to fail. That gives three entries:
        // the first load's ad and its end, then the failure.
        await(() -> results.size() == 3);
        assertEquals("[Cable ad, ended, failed]", results.toString());
    }
}
