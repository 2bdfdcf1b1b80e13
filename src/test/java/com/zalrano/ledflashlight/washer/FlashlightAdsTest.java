/*
 * Runs the flashlight screen's interstitial and banner ads through the app's own ad manager and
 * config. NativeAd and InlineAd are told beforehand what their next load returns. Interstitials
 * are checked through the FullAdActivity intents the app starts, and the banner through the views
 * placed in ad_position. setUp clears the stored fills and the manager's static instance, so a
 * queue or in-progress flag left by one test cannot reach the next.
 */
package com.zalrano.ledflashlight.washer;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.millennialmedia.InlineAd;
import com.sunspotmix.torch.R;
import com.tormerio.commons.notification.NotificationCenter;
import com.zalrano.ledflashlight.washer.manager.InterstitialAdManager;

import net.vallara.ads.base.FullAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flashlight screen's ads, on the real MyApplication and config-r.ya, from the ad SDK stand-ins. */
@RunWith(AppTestRunner.class)
public class FlashlightAdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeAd.clearFills();
        // The manager is a process singleton: a fresh one for this test's app.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "instance", null);
    }

    /** The next activity started of the class, or null. */
    private Intent nextStarted(Class<?> activity) {
        // Skips started activities of other classes, consuming them, until one matches or the
        // queue runs out.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !activity.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the main looper for a while, so the loads under way end. */
    private void settle() throws InterruptedException {
        // Thirty rounds of idling and 10 ms sleeps, about 300 ms in all, for work posted from
        // other threads.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The ad's title and button are on screen whole, with a height, once laid out. */
    private static void assertReadable(View ad) {
        // Lets layout run first, or the visible rect could still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int id : new int[]{net.vallara.ads.R.id.ad_title, net.vallara.ads.R.id.ad_action}) {
            View view = ad.findViewById(id);
            Rect shown = new Rect();
            // A partly clipped or zero-height title or button fails: the visible height must equal
            // the whole height and be above zero.
            assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.height() > 0);
        }
    }

    @Test
    public void theLaunchAndExitInterstitialsShowAnAdTheVendorDelivers() throws Exception {
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class,
                new Intent(app, FlashlightActivity.class)).setup();
        // The config's ShowType (ALWAYS) reaches the manager; the start's preloads and loads end with no fill.
        NotificationCenter.sendNotification("hs.commons.config.CONFIG_CHANGED");
        settle();

        // Only the next load is filled, so this resume queues exactly one launch ad.
        NativeAd.fillNextLoad("Launch ad", "", "", "Go", null, null);
        controller.pause().resume();
        await(() -> InterstitialAdManager.getInstance().queueSize() == 1);
        // The second resume, with four seconds of looper time, lets the manager start
        // FullAdActivity from its queue.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The started intent is built into a real FullAdActivity so its title and layout can be
        // read.
        ActivityController<FullAdActivity> launchAd = Robolectric.buildActivity(FullAdActivity.class, nextStarted(FullAdActivity.class)).setup();
        assertEquals("Launch ad", ((TextView) launchAd.get().findViewById(net.vallara.ads.R.id.ad_title)).getText().toString());
        assertReadable(launchAd.get().getWindow().getDecorView());
        launchAd.get().findViewById(net.vallara.ads.R.id.close_btn).performClick();
        launchAd.destroy();
        // Closing and destroying the ad must leave the manager idle again before the exit ad is
        // queued.
        assertFalse(InterstitialAdManager.getInstance().isInProgress());

        NativeAd.fillNextLoad("Exit ad", "", "", "Go", null, null);
        controller.pause().resume();
        await(() -> InterstitialAdManager.getInstance().queueSize() == 1);
        // With one ad queued, a back key on the screen must start FullAdActivity.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(FullAdActivity.class.getName(), nextStarted(FullAdActivity.class).getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void theBannerShowsAnAdTheVendorDeliversThenTheSecondVendorsAndEndsWithTheScreen() throws Exception {
        // The fill is set before setup because the banner loads while the screen is created.
        NativeAd.fillNextLoad("Banner ad", "", "", "Go", null, null);
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class,
                new Intent(app, FlashlightActivity.class)).setup();
        ViewGroup banner = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.ad_position)).getChildAt(0);
        await(() -> banner.findViewById(net.vallara.ads.R.id.ad_title) != null);
        assertEquals("Banner ad", ((TextView) banner.findViewById(net.vallara.ads.R.id.ad_title)).getText().toString());
        assertReadable(banner);
        settle();

        // The switch interval (30 s): Facebook has no fill, Nexage (the second vendor) delivers into the screen's banner.
        InlineAd.fillNextRequest("Nexage ad");
        // Moving the looper clock 30 s triggers the vendor switch without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The Nexage view has replaced the Facebook one: one child, and no ad_title in it.
        await(() -> banner.getChildCount() == 1 && banner.findViewById(net.vallara.ads.R.id.ad_title) == null);
        assertEquals("Nexage ad", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());

        controller.pause().stop().destroy();
        // Destroying the screen removes the banner's content.
        assertEquals(0, banner.getChildCount());
    }
}
