/*
 * Exercises the app-lock promotion in the full app under AppTestRunner. The first test opens the
 * full-screen promote activity, checks its configured title and description, clicks OK, and
 * expects a store launch, a finishing activity and a promotion that may not show again yet. The
 * second test hands a package-added intent for the promoted package straight to
 * PackageAddReceiver, then checks a stored count and that a service in the promoted package was
 * started.
 */
package com.zalrano.ledflashlight.washer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalrano.ledflashlight.washer.receiver.PackageAddReceiver;
import com.zalrano.ledflashlight.washer.util.LockerPromoteUtils;

import com.sunspotmix.torch.R;
import com.tormerio.commons.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-lock promotion, on the real MyApplication and config-r.ya. */
@RunWith(AppTestRunner.class)
public class AppLockPromoteTest {

    @Test
    public void thePromoteScreenShowsTheConfiguredTextsAndItsButtonOpensTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        // Precondition: a fresh app may show the promotion.
        assertTrue(LockerPromoteUtils.canShowPromote());
        Intent intent = new Intent(app, AppLockPromoteFullScreenActivity.class).putExtra("from", 111);
        // setup() runs the activity through create, start and resume, so its views are inflated
        // before they are read.
        AppLockPromoteFullScreenActivity activity = Robolectric.buildActivity(AppLockPromoteFullScreenActivity.class, intent).setup().get();

        assertEquals("Lock your apps", ((TextView) activity.findViewById(R.id.dialog_title)).getText().toString());
        // The description view's id comes from the call library's R, not the app's.
        assertEquals("Keep your apps private with a lock", ((TextView) activity.findViewById(com.bravoria.call.R.id.dialog_desc)).getText().toString());
        activity.findViewById(R.id.promote_page_ok).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        // Only the prefix is checked, so query parameters after the package id may vary; the
        // actual URI is the failure message.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.fasttrack.lockscreen"));
        assertTrue(activity.isFinishing());
        // The click records a show, so the configured interval now blocks another one.
        assertFalse("the configured interval holds the next show back", LockerPromoteUtils.canShowPromote());
    }

    @Test
    public void installingThePromotedAppEndsThePromotionAndStartsItsLockService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers manifest receivers with their actions only, not their data scheme, so
        // a broadcast with a package: URI reaches no one: the receiver gets it as the system hands it.
        new PackageAddReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fasttrack.lockscreen")));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The receiver's work leaves this preference at 2; 0 is the default when it was never
        // written.
        assertEquals(2, Preferences.getDefault().getInt("PREFS_KEY_CALL_REMINDER_ENABLE_COUNT", 0));
        Intent service = shadowOf(app).getNextStartedService();
        // Services the app starts in its own package are skipped, so the first foreign one is the
        // one compared below.
        while (service != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.fasttrack.lockscreen/com.fasttrack.lockscreen.LockService", service.getComponent().flattenToString());
    }
}
