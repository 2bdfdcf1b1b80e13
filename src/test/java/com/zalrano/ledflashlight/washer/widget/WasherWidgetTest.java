package com.zalrano.ledflashlight.washer.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralraria.led.AppConstants;
import com.sunspotmix.torch.R;
import com.tormerio.app.framework.HSApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class WasherWidgetTest {

    @Test
    public void aWidgetTapOpensTheFlashlightScreenAskingForTheLight() {
        for (Class<?> provider : new Class<?>[] {WasherWidget.class, WasherWidgetSmall.class}) {
            AppConstants.lcdTipCount = 0;
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            int layout = provider == WasherWidget.class ? R.layout.washer_widget_layout : R.layout.washer_widget_layout_small;
            int button = provider == WasherWidget.class ? R.id.widgetbtn : R.id.widgetbtnsmall;
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) provider, layout);

            View widget = widgets.getViewFor(id);
            widget.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.zalrano.ledflashlight.washer.FlashlightActivity", started.getComponent().getClassName());
            assertEquals(1, AppConstants.lcdTipCount);
        }
    }
}
