package com.zalrano.ledflashlight.washer.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zalrano.ledflashlight.washer.receiver.StartLightReceiverSmall;
import com.zalrano.ledflashlight.washer.widget.WasherWidgetSmall;
import com.sunspotmix.torch.R;

/**
 * Binds the click of every small widget instance to the light receiver.
 */
public class UpdateWidgetServiceSmall extends Service {

    private AppWidgetManager appWidgetManager;
    private int[] widgetIds;

    private void updateWidgets(Context context, int[] appWidgetIds, int layout) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context.getApplicationContext(), StartLightReceiverSmall.class);
            // Request code 0 with an identical intent makes every small widget share one
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes it instead of creating another.
            PendingIntent clickIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A partial update: the click binding joins the views the widget last got, so its image
            // stays, also when the home screen rebuilds the widget from them.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
            remoteViews.setOnClickPendingIntent(R.id.widgetbtnsmall, clickIntent);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), WasherWidgetSmall.class);
        // Empty when no small widget is placed, and then nothing is updated.
        widgetIds = appWidgetManager.getAppWidgetIds(componentName);
        updateWidgets(this, widgetIds, R.layout.washer_widget_layout_small);
        return super.onStartCommand(intent, flags, startId);
    }

}
