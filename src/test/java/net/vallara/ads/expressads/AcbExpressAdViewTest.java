package net.vallara.ads.expressads;

import android.app.Activity;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

import net.vallara.ads.AdsTestApplication;
import net.vallara.ads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class AcbExpressAdViewTest {

    private static String shownTitle(AcbExpressAdView view) {
        return ((TextView) view.findViewById(R.id.ad_title)).getText().toString();
    }

    @Test
    public void showsAnAdWhenAttachedSwitchesToTheNextAndReleasesOnDestroy() throws Exception {
        NativeAd.clearFills();
        NativeAd.fillNextLoad("one", "", "", "Go", null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> shown = new ArrayList<>();
        final AcbExpressAdView view = new AcbExpressAdView(activity, "Banner");
        view.setAutoSwitchAd(false);
        view.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView v) {
                shown.add(shownTitle(v));
            }
        });
        activity.setContentView(view);
        await(() -> shown.size() == 1);

        NativeAd.fillNextLoad("two", "", "", "Go", null, null);
        view.switchAd();
        await(() -> shown.size() == 2);
        assertEquals("[one, two]", shown.toString());
        assertEquals(1, view.getChildCount());

        view.destroy();
        assertEquals(0, view.getChildCount());
        view.switchAd();
        await(() -> true);
        assertEquals(2, shown.size());
    }
}
