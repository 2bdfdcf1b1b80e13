/*
 * Handles a tap on the small home-screen widget: it shows the "on" selector image, starts a
 * service that rebinds the widget, sets the tip count, reports the event and opens the flashlight
 * screen.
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
import com.zalrano.ledflashlight.washer.widget.WasherWidgetSmall;
import com.sunspotmix.torch.R;

public class StartLightReceiverSmall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.washer_widget_layout_small);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WasherWidgetSmall.class);
        // A single push replaces the small widget's image with the "on" selector.
        views.setImageViewResource(R.id.widgetbtnsmall, R.drawable.widgetsmallonselector);
        manager.updateAppWidget(componentName, views);
        // The layout pushed above has no tap target: the service binds it again.
        context.startService(new Intent(context, com.zalrano.ledflashlight.washer.service.UpdateWidgetServiceSmall.class));
        AppConstants.lcdTipCount = 1;
        Intent start = new Intent();
        start.setClassName(context, "com.zalrano.ledflashlight.washer.FlashlightActivity");
        // Starting an activity from a receiver context requires NEW_TASK.
        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This label tells the small widget's event apart from the large one's "HomeScreen_Large".
        WidgetEventStore.reportWidgetUpdate(context, "HomeScreen_Small");
        context.startActivity(start);
    }

}
