/*
 * Walks the notification access guide from its dialog to the system settings and back, on the
 * app's real resources. The dialog shows the app's name and icon. OK opens the
 * notification-listener settings, finishes, and a second later a floating guide view sits in the
 * window manager; a second show replaces it rather than stacking another. Writing a listener entry
 * for this package and notifying the settings URI makes the app post notification_permission_grant
 * through NotificationCenter and start the class passed to start.
 */
package com.bravoria.notification;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.CallTestSupport;
import com.bravoria.call.R;
import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification access guide on the real app. */
@RunWith(AppTestRunner.class)
public class AccessGuideTest {

    @Test
    public void okOpensTheSettingsWithTheGuideAndGrantingReturnsToTheApp() {
        Application app = CallTestSupport.setUp();
        // NotificationManagerCompat caches the listener packages of the last non-null setting: start from none.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // Collects every name the observer receives, so the last check proves the grant was posted
        // exactly once.
        final List<String> posted = new ArrayList<>();
        NotificationCenter.addObserver("notification_permission_grant", new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                posted.add(name);
            }
        });
        // The class given here is the one the app starts again once access is granted.
        NotificationAccessGuideAlertActivity.start(app, InCallThemePreviewActivity.class);
        NotificationAccessGuideAlertActivity guide = Robolectric.buildActivity(NotificationAccessGuideAlertActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) guide.findViewById(R.id.access_guide_title)).getText().toString());
        // The app's icon from the manifest, and a description that names the app.
        assertNotNull(((ImageView) guide.findViewById(R.id.access_guide_icon)).getDrawable());
        assertTrue(((TextView) guide.findViewById(R.id.access_guide_description)).getText().toString().contains(app.getString(R.string.app_name)));

        guide.findViewById(R.id.access_guide_ok).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
        // The window list is read only after a second on the main looper, by which time the guide
        // view has been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<android.view.View> windows = windowManager.getViews();
        // The newest window is last in the list.
        assertTrue(windows.get(windows.size() - 1) instanceof NotificationAccessGuideView);
        // Shown again, the guide replaces its window, so one tap leaves none.
        NotificationPopupManager.getInstance().show(app);
        windows = windowManager.getViews();
        // Tapping the guide view removes it; the loop then checks that no guide view at all is
        // left, which catches a second view stacked on the first.
        windows.get(windows.size() - 1).performClick();
        for (android.view.View window : windowManager.getViews()) {
            assertFalse(window instanceof NotificationAccessGuideView);
        }

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
        // Writing the setting alone is not enough; notifyChange is what reaches the app's observer
        // of that setting.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        CallTestSupport.idle();
        assertEquals("[notification_permission_grant]", posted.toString());
        // The grant also sends the user back to the activity class passed to start.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallThemePreviewActivity.class.getName(), back.getComponent().getClassName());
    }
}
