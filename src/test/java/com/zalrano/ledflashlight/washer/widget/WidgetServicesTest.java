package com.zalrano.ledflashlight.washer.widget;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import com.sunspotmix.torch.R;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.service.UpdateWidgetService;
import com.zalrano.ledflashlight.washer.service.UpdateWidgetServiceSmall;

import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets' update services and event log, on the real MyApplication. */
@RunWith(AppTestRunner.class)
public class WidgetServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Taps the widget's button; the activity that the tap started, or null. */
    private Intent tap(int id, int button) {
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void afterATapTheServiceBindsTheWidgetSoItStillOpensTheLightOnceRedrawn() {
        Class<?>[][] cases = {{WasherWidget.class, UpdateWidgetService.class}, {WasherWidgetSmall.class, UpdateWidgetServiceSmall.class}};
        for (Class<?>[] c : cases) {
            boolean large = c[0] == WasherWidget.class;
            int button = large ? R.id.widgetbtn : R.id.widgetbtnsmall;
            int layout = large ? R.layout.washer_widget_layout : R.layout.washer_widget_layout_small;
            int id = widgets.createWidget((Class) c[0], layout);
            assertEquals(FlashlightActivity.class.getName(), tap(id, button).getComponent().getClassName());

            Intent started;
            do {
                started = shadowOf(app).getNextStartedService();
            } while (!c[1].getName().equals(started.getComponent().getClassName()));
            // What the tap pushed by provider name (this host drops it): the layout without its tap target.
            AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), layout));
            Robolectric.buildService((Class<? extends Service>) c[1], started).create().startCommand(0, 1);
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            assertEquals(FlashlightActivity.class.getName(), tap(id, button).getComponent().getClassName());
        }
    }

    @Test
    public void leavingTheFlashlightScreenHasTheServicesBindTheWidgetsTapsAgain() {
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        screen.pause().stop();
        List<String> started = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(UpdateWidgetService.class.getName())
                && started.contains(UpdateWidgetServiceSmall.class.getName()));
    }

    @Test
    public void widgetEventsAreLoggedWhenTheFlashlightScreenOpens() throws Exception {
        int id = widgets.createWidget(WasherWidget.class, R.layout.washer_widget_layout);
        Intent opened = tap(id, R.id.widgetbtn);
        Robolectric.buildActivity(FlashlightActivity.class, opened).setup();

        String logged = "";
        for (int i = 0; i < 200 && !logged.contains("WidgetUpdate"); i++) {
            Thread.sleep(10);
            logged = ShadowLog.getLogsForTag("EventLogger").toString();
        }
        assertTrue(logged, logged.contains("WidgetEvent {WidgetName=HomeScreen_Large}"));
        assertTrue(logged, logged.contains("WidgetUpdate {WidgetName=HomeScreen_Large}"));
        assertEquals("", app.getSharedPreferences("WidgetEvents", 0).getString("WidgetEvents", ""));
    }
}
