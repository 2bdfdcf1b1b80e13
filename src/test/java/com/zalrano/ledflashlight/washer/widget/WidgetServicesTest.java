/*
 * Exercises the widgets' update services together with the flashlight screen, using
 * WidgetHostShadow so that provider-wide and partial updates reach each widget. Each test creates
 * widgets on the shared manager shadow and taps them through tap. After a service should have run,
 * runServiceAndRebuild starts the matching service from the intent the app queued, then has the
 * host rebuild the widget from its last views. The checks compare the button's drawable resource
 * id and the activity class a tap starts, before and after the rebuild. The last test reads the
 * logged widget events.
 */
package com.zalrano.ledflashlight.washer.widget;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sunspotmix.torch.R;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.service.UpdateWidgetService;
import com.zalrano.ledflashlight.washer.service.UpdateWidgetServiceSmall;

import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets' update services and event log, on the real MyApplication, with the widget host of WidgetHostShadow. */
@RunWith(AppTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetServicesTest {
    /**
     * Both fields are created per test instance, after the runner has set up the application for
     * that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Taps the widget's button; the activity that the tap started, or null. */
    private Intent tap(int id, int button) {
        // Clearing first means the returned intent comes from this tap and not from an earlier
        // start.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The drawable the widget's button shows. */
    private int image(int id, int button) {
        // getCreatedFromResId gives the drawable's resource id, so the result can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the widget's update service as Android would start it, then has the home screen rebuild the widget. */
    @SuppressWarnings("unchecked")
    private void runServiceAndRebuild(int id, Class<?> service) {
        Intent started;
        do {
            // Takes queued service starts in order and discards the ones for other classes until
            // it reaches the start for this service class.
            started = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(started.getComponent().getClassName()));
        // create, then startCommand with flags 0 and start id 1, as the system delivers a first
        // start.
        Robolectric.buildService((Class<? extends Service>) service, started).create().startCommand(0, 1);
        // The rebuild re-inflates the widget from the views the host last kept, so only what the
        // service bound survives into the checks that follow.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void afterATapTheServiceBindsTheWidgetSoOnceRebuiltItStillShowsTheLightOnAndOpensIt() {
        // Each row pairs a widget provider with the update service that serves it.
        Class<?>[][] cases = {{WasherWidget.class, UpdateWidgetService.class}, {WasherWidgetSmall.class, UpdateWidgetServiceSmall.class}};
        for (Class<?>[] c : cases) {
            boolean large = c[0] == WasherWidget.class;
            int button = large ? R.id.widgetbtn : R.id.widgetbtnsmall;
            int layout = large ? R.layout.washer_widget_layout : R.layout.washer_widget_layout_small;
            // The raw cast lets the row's Class<?> be passed as a provider class.
            int id = widgets.createWidget((Class) c[0], layout);
            // The first tap must open the flashlight screen. The test relies on it also having
            // queued the update service that runServiceAndRebuild looks for.
            assertEquals(FlashlightActivity.class.getName(), tap(id, button).getComponent().getClassName());

            runServiceAndRebuild(id, c[1]);
            // After the rebuild the button shows the light-on image: widget_large_3 for the large
            // widget, widgetsmallonselector for the small one.
            assertEquals(large ? R.drawable.widget_large_3 : R.drawable.widgetsmallonselector, image(id, button));
            // A second tap on the rebuilt views must still open the screen, so the service bound
            // the click as well as the image.
            assertEquals(FlashlightActivity.class.getName(), tap(id, button).getComponent().getClassName());
        }
    }

    @Test
    public void leavingTheFlashlightScreenWithoutAFlashShowsTheWidgetsOffOnceRebuiltWithTheirTaps() throws Exception {
        Preferences.getDefault().putBoolean("WELCOME_HAS_SHOWED", true);
        int large = widgets.createWidget(WasherWidget.class, R.layout.washer_widget_layout);
        int small = widgets.createWidget(WasherWidgetSmall.class, R.layout.washer_widget_layout_small);
        // Started with no intent, so the screen does not come from a widget tap.
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        // No flash on this phone: the screen is the light, and it comes on by itself.
        for (int i = 0; i < 300 && screen.get().getCoverView().getVisibility() != View.VISIBLE; i++) {
            // Up to 300 rounds, each sleeping 10 ms of real time and advancing the main looper by
            // 50 ms, which gives the cover up to 15 s of looper time to appear.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, screen.get().getCoverView().getVisibility());
        // Pausing and stopping the screen is what must set the widgets back to their off images.
        screen.pause().stop();
        // Before any rebuild the widgets already show the off images, widget_large_1 and
        // widgetsmallselector.
        assertEquals(R.drawable.widget_large_1, image(large, R.id.widgetbtn));
        assertEquals(R.drawable.widgetsmallselector, image(small, R.id.widgetbtnsmall));
        runServiceAndRebuild(large, UpdateWidgetService.class);
        runServiceAndRebuild(small, UpdateWidgetServiceSmall.class);
        // Only the large widget's image is checked after the rebuild. Both widgets are then tapped
        // to confirm the rebuilt views still open the screen.
        assertEquals(R.drawable.widget_large_1, image(large, R.id.widgetbtn));
        assertEquals(FlashlightActivity.class.getName(), tap(large, R.id.widgetbtn).getComponent().getClassName());
        assertEquals(FlashlightActivity.class.getName(), tap(small, R.id.widgetbtnsmall).getComponent().getClassName());
    }

    @Test
    public void widgetEventsAreLoggedWhenTheFlashlightScreenOpens() throws Exception {
        int id = widgets.createWidget(WasherWidget.class, R.layout.washer_widget_layout);
        // The intent from the tap is used to start the screen, as the widget would.
        Intent opened = tap(id, R.id.widgetbtn);
        Robolectric.buildActivity(FlashlightActivity.class, opened).setup();

        String logged = "";
        // Polls the EventLogger tag up to 200 times at 10 ms intervals and stops once an update
        // entry appears, since entries may arrive after setup returns.
        for (int i = 0; i < 200 && !logged.contains("WidgetUpdate"); i++) {
            Thread.sleep(10);
            logged = ShadowLog.getLogsForTag("EventLogger").toString();
        }
        // Passing the log as the message shows every entry when an assertion fails.
        assertTrue(logged, logged.contains("WidgetEvent {WidgetName=HomeScreen_Large}"));
        assertTrue(logged, logged.contains("WidgetUpdate {WidgetName=HomeScreen_Large}"));
        // The WidgetEvents preference must be empty afterwards, so events held there are expected
        // to be cleared once logged.
        assertEquals("", app.getSharedPreferences("WidgetEvents", 0).getString("WidgetEvents", ""));
    }
}
