/*
 * Handles a tap on the large home-screen widget. It pushes the widget layout, then the three large
 * images in turn, and starts a service that rebinds the widget. It then sets the tip count,
 * reports the event and opens the flashlight screen.
 */
package com.zalrano.ledflashlight.washer.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralraria.led.AppConstants;
import com.zalrano.ledflashlight.washer.WidgetEventStore;
import com.zalrano.ledflashlight.washer.widget.WasherWidget;
import com.sunspotmix.torch.R;

public class StartLightReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.washer_widget_layout);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WasherWidget.class);
        // The first push is the bare layout with no image set.
        manager.updateAppWidget(componentName, views);

        int[] btn = {R.drawable.widget_large_1, R.drawable.widget_large_2, R.drawable.widget_large_3};

        try {
            // One RemoteViews object is reused, so each push replays every image set so far; after
            // the loop the widget shows widget_large_3.
            for (int i = 0; i < btn.length; i++) {
                views.setImageViewResource(R.id.widgetbtn, btn[i]);
                manager.updateAppWidget(new ComponentName(context, WasherWidget.class), views);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The layout pushed above has no tap target: the service binds it again.
        context.startService(new Intent(context, com.zalrano.ledflashlight.washer.service.UpdateWidgetService.class));

        // Set to 1 before the flashlight screen is launched.
        AppConstants.lcdTipCount = 1;
        Intent start = new Intent();
        start.setClassName(context, "com.zalrano.ledflashlight.washer.FlashlightActivity");
        // A receiver has no activity task of its own, so NEW_TASK is needed for startActivity to
        // succeed.
        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WidgetEventStore.reportWidgetUpdate(context, "HomeScreen_Large");
        context.startActivity(start);
    }

}
