/*
 * Tests the lock screen's notification feed with a native ad placed among the notifications, under
 * Robolectric. The test grants notification access, posts one notification and opens
 * LockScreenActivity. It then arms NativeAd with a filled ad whose icon URL points at a
 * LocalServer, and swipes to the feed page. It checks that the ad lands in the second row, that
 * its icon downloads and that a viewed event is logged. Finally it advances the main looper past
 * the ad's lifetime and checks that a fresh ad takes the same row. adTitle returns null until that
 * row is bound, so await can poll it.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.sunspotmix.torch.R;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.service.NotificationServiceV18;

import net.vallara.common.http.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification feed's native ad row, on the real MyApplication and config-r.ya, from the ad SDK stand-in. */
@RunWith(AppTestRunner.class)
public class NotificationAdRowTest {

    /** The title in the feed's ad row (the second row), or null. */
    private static String adTitle(RecyclerView list) {
        // Returns null while position 1 is not laid out. With one notification the feed holds
        // three items, and the ad is expected between the notification and the last row.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // The ad's view ids come from com.bravoria.chargingad.R, not the app's R. A row bound to a
        // layout without ad_title also yields null.
        TextView title = row == null ? null : row.itemView.findViewById(com.bravoria.chargingad.R.id.ad_title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void theFeedShowsAnAdRowWithItsFetchedIconWhenTheVendorDeliversOneAndLogsItViewed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants notification access: the system binds the listener, the app's monitor binds it too.
        NotificationServiceV18 listener = Robolectric.buildService(NotificationServiceV18.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().get();
        ComponentName component = new ComponentName(app, NotificationServiceV18.class);
        // Makes the app's bindService for this component receive this listener's own binder, so
        // the app talks to the same instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(component, listener.onBind(new Intent(app, NotificationServiceV18.class)));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        // Only notifyChange wakes observers of that setting; writing the value alone would leave a
        // registered ContentObserver unaware.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The notification goes into the shadow's active list. The event below carries null, so
        // the feed has to be built from that active list.
        shadowOf(listener).addActiveNotification("com.example.mail", 1, new Notification.Builder(app)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("mail").build());
        listener.onNotificationPosted(null);

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the start's ad preloads end with no fill

        // Answers /icon.png with three bytes, so the icon the ad row shows is fetched over real
        // local HTTP.
        LocalServer server = new LocalServer().answer("/icon.png", 200, new byte[]{1, 2, 3});
        // Arms only the next ad load. It must come after the start's preloads have ended unfilled
        // and before the swipe that makes the feed ask for an ad.
        NativeAd.fillNextLoad("Feed ad", "sub", "body", "Open", server.url("/icon.png"), null);
        ((ViewPager) lock.findViewById(R.id.lock_screen_pager)).setCurrentItem(2, false); // the user swipes to the feed
        RecyclerView list = lock.findViewById(R.id.notification_message_list);
        // Three items: the notification, the ad and the feed's last row. The idle that follows
        // lets the new ad row bind.
        await(() -> list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("Feed ad", adTitle(list));
        ImageView icon = list.findViewHolderForAdapterPosition(1).itemView.findViewById(com.bravoria.chargingad.R.id.ad_icon);
        // The drawable is set only after the download finishes, so the wait must come before
        // server.stop or the fetch could fail.
        await(() -> icon.getDrawable() != null);
        server.stop();
        // Matches the exact text the EventLogger tag wrote, including the " {=true}" form of the
        // event's parameters.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").toString().contains("AcbAdNative_Viewed_In_App {=true}"));

        // This fill has no icon URL, so the stopped server is not needed for it.
        NativeAd.fillNextLoad("Fresh ad", "sub", "body", "Open", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61)); // the ad expires: its row gives way to a new one
        await(() -> "Fresh ad".equals(adTitle(list)));
        // Still three items: the expired ad's row was replaced, not joined by a second ad row.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
