/*
 * Tests the full-screen native ad path: loading an ad through Adapter, binding it into layout
 * views, fetching remote icon and cover images, and FullAdActivity's hand-off and cleanup. loadAd
 * sets up a single NativeAd fill, creates an adapter for a "Full" vendor request, and waits on the
 * load listener for the first ad. The binder test checks the inflated texts and the ad-choice
 * child. The image test serves icon and cover from a LocalServer and waits for both drawables. The
 * activity test hands the ad over through the static pendingAd field and checks that it is
 * consumed and detached.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.R;
import net.vallara.ads.base.view.NativeFullAdBinder;
import net.vallara.common.http.LocalServer;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static net.vallara.common.http.LocalServer.await;
import static net.vallara.ads.AdsTestApplication.vendor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class FullAdActivityTest {

    /** A Facebook native ad loaded through its adapter from the stand-in. */
    private AdItem loadAd() throws Exception {
        return loadAd(null, null, vendor("facebooknative", 1, 1));
    }

    private AdItem loadAd(String iconUrl, String coverUrl, Map<String, Object> vendor) throws Exception {
        // Cleared before filling, so fills left from an earlier load do not mix with this one.
        NativeAd.clearFills();
        NativeAd.fillNextLoad("Title", "Subtitle", "Body", "Install", iconUrl, coverUrl);
        // Filled by the listener callback. It is final so the anonymous listener can capture it.
        final List<Ad> loaded = new ArrayList<>();
        Adapter adapter = Adapter.create(RuntimeEnvironment.getApplication(), VendorRequest.create("Full", vendor));
        adapter.setLoadListener(new Adapter.LoadListener() {
            @Override
            public void onLoadFinished(Adapter a, List<Ad> ads, ErrorInfo error) {
                loaded.addAll(ads);
            }
        });
        adapter.load();
        // Polls until the listener has added an ad; the first one is then taken and cast to
        // AdItem.
        await(() -> !loaded.isEmpty());
        return (AdItem) loaded.get(0);
    }

    @Test
    public void binderShowsTheAdInTheLayoutViews() throws Exception {
        AdItem ad = loadAd();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        // The inflated view must also become the ad's view, which assertSame checks below.
        View view = NativeFullAdBinder.inflateView(activity, root, ad);

        assertSame(view, ad.getAdView());
        assertEquals("Title", ((TextView) view.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Subtitle", ((TextView) view.findViewById(R.id.ad_subtitle)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.ad_action)).getText().toString());
        ViewGroup choice = (ViewGroup) view.findViewById(R.id.ad_choice);
        // The ad-choice container must hold an AdChoicesView as its first child.
        assertTrue(choice.getChildAt(0) instanceof AdChoicesView);
        // Exactly one view is placed in the primary view slot.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.ad_primary_view)).getChildCount());
    }

    @Test
    public void boundAdsIconAndImageAreFetchedAndShown() throws Exception {
        // Two answered paths, one per image, so a full bind is expected to make two requests.
        LocalServer server = new LocalServer().answer("/icon.png", 200, new byte[]{1, 2, 3})
                .answer("/cover.png", 200, new byte[]{4, 5, 6});
        try {
            Map<String, Object> vendor = vendor("facebooknative", 1, 1);
            // The extra entry asks for an ImageView as the primary view, which the await below
            // reads as primary's first child.
            vendor.put("extra", Collections.singletonMap("primaryViewOption", "IMAGEVIEW"));
            AdItem ad = loadAd(server.url("/icon.png"), server.url("/cover.png"), vendor);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ContainerView.NativeAdView adView = new ContainerView.NativeAdView(activity);
            ContainerView.AcbNativeAdIconView icon = new ContainerView.AcbNativeAdIconView(activity);
            ContainerView.AcbNativeAdPrimaryView primary = new ContainerView.AcbNativeAdPrimaryView(activity);
            // Icon and primary views are attached before bindAd, so binding fills them.
            adView.setAdIconView(icon);
            adView.setAdPrimaryView(primary);
            adView.bindAd(ad, true);
            await(() -> icon.getDrawable() != null && ((ImageView) primary.getChildAt(0)).getDrawable() != null);
            // Two hits means each image was fetched exactly once.
            assertEquals(2, server.hits.get());
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void activityShowsTheHandedAdAndDetachesItWhenClosed() throws Exception {
        AdItem ad = loadAd();
        // The static field is how the ad reaches the activity. Setup must take it and set it back
        // to null.
        FullAdActivity.pendingAd = ad;
        ActivityController<FullAdActivity> controller = Robolectric.buildActivity(FullAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullAdActivity.class)).setup();
        FullAdActivity activity = controller.get();
        assertNull(FullAdActivity.pendingAd);
        assertEquals("Body", ((TextView) activity.findViewById(R.id.ad_body)).getText().toString());

        // Clicking close must finish the activity, and after destroy the ad must no longer hold a
        // view.
        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertNull(ad.getAdView());
    }
}
