/*
 * Records the full RemoteViews each widget id receives, so that a later partial update can be
 * merged into them and re-rendered.
 */
package com.zalrano.ledflashlight.washer.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow: the widget service as Android runs it, for the two updates that Robolectric's host drops. An update by
 * provider goes to each of its widgets; a partial update is merged into the views the widget last got, which is what
 * a widget rebuilt by the home screen shows.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    /**
     * Keyed by widget id. Each entry holds the views from the latest updateAppWidget for that id,
     * including views already merged with partial updates.
     */
    private final Map<Integer, RemoteViews> lastViews = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Sends the views to every id of the provider through the per-id overload, so each id is
        // recorded in lastViews.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    @Override
    protected void updateAppWidget(int id, RemoteViews views) {
        // Stored first, then passed to Robolectric's host to render.
        lastViews.put(id, views);
        super.updateAppWidget(id, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
        RemoteViews last = lastViews.get(id);
        // Requires an earlier full update for this id. The merge changes the stored object in
        // place, and sending it again renders the merged result.
        last.mergeRemoteViews(views);
        updateAppWidget(id, last);
    }
}
