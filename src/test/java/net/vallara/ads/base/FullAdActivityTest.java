package net.vallara.ads.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.R;
import net.vallara.ads.base.view.NativeFullAdBinder;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static net.vallara.ads.AdsTestApplication.await;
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
        NativeAd.clearFills();
        NativeAd.fillNextLoad("Title", "Subtitle", "Body", "Install", null, null);
        final List<Ad> loaded = new ArrayList<>();
        Adapter adapter = Adapter.create(RuntimeEnvironment.getApplication(),
                VendorRequest.create("Full", vendor("facebooknative", 1, 1)));
        adapter.setLoadListener(new Adapter.LoadListener() {
            @Override
            public void onLoadFinished(Adapter a, List<Ad> ads, ErrorInfo error) {
                loaded.addAll(ads);
            }
        });
        adapter.load();
        await(() -> !loaded.isEmpty());
        return (AdItem) loaded.get(0);
    }

    @Test
    public void binderShowsTheAdInTheLayoutViews() throws Exception {
        AdItem ad = loadAd();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View view = NativeFullAdBinder.inflateView(activity, root, ad);

        assertSame(view, ad.getAdView());
        assertEquals("Title", ((TextView) view.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Subtitle", ((TextView) view.findViewById(R.id.ad_subtitle)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.ad_action)).getText().toString());
        ViewGroup choice = (ViewGroup) view.findViewById(R.id.ad_choice);
        assertTrue(choice.getChildAt(0) instanceof AdChoicesView);
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.ad_primary_view)).getChildCount());
    }

    @Test
    public void activityShowsTheHandedAdAndDetachesItWhenClosed() throws Exception {
        AdItem ad = loadAd();
        FullAdActivity.pendingAd = ad;
        ActivityController<FullAdActivity> controller = Robolectric.buildActivity(FullAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullAdActivity.class)).setup();
        FullAdActivity activity = controller.get();
        assertNull(FullAdActivity.pendingAd);
        assertEquals("Body", ((TextView) activity.findViewById(R.id.ad_body)).getText().toString());

        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertNull(ad.getAdView());
    }
}
