/*
 * Home-screen widget provider whose single button sends a broadcast to StartLightReceiver. Redraws
 * go through updateWidget, which chooses the button image from AppConstants.stateUnset; onUpdate
 * redraws the ids it is given, and onReceive redraws every instance for any non-empty action
 * except deleted or disabled. Ids are kept as strings in a list stored through WidgetEventStore
 * under "WasherWidgetLargeIdList": onUpdate appends ids not yet stored and logs each as an added
 * event, and onDeleted removes them, so each id is reported as added only while it is absent from
 * the list.
 */
package com.zalrano.ledflashlight.washer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ralraria.led.AppConstants;
import com.tormerio.app.analytics.EventLogger;
import com.zalrano.ledflashlight.washer.WidgetEventStore;
import com.zalrano.ledflashlight.washer.receiver.StartLightReceiver;
import com.sunspotmix.torch.R;

import java.util.ArrayList;
import java.util.List;

public class WasherWidget extends AppWidgetProvider {
	/**
	 * Looks up every id bound to this provider class and redraws each one; an exception is printed
	 * and not rethrown, which also ends the loop early.
	 */
	private void updateAllWidgets(Context context) {
		try {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName name = new ComponentName(context, WasherWidget.class);
			int[] ids = manager.getAppWidgetIds(name);

			for (int id : ids) {
				updateWidget(context, manager, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager,
							  int appWidgetId) {
		Intent intent = new Intent(context, StartLightReceiver.class);
		// Request code 0 with the same component intent means every instance of this widget shares
		// one PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.washer_widget_layout);

		// Pick the button image from the current light state
		if (1 == AppConstants.stateUnset) {
			views.setImageViewResource(R.id.widgetbtn, R.drawable.widget_large_3);
		} else {
			views.setImageViewResource(R.id.widgetbtn, R.drawable.widget_large_1);
		}

		views.setOnClickPendingIntent(R.id.widgetbtn, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		EventLogger.logEvent("Widgets", "action", "HomeScreen_Large_onDeleted");
		WidgetEventStore.reportWidgetAction(context, "HomeScreen_Large");

		// Copied into an ArrayList so removal works whatever list type loadList returns.
		List<String> list = new ArrayList<>(WidgetEventStore.loadList(context, "WasherWidgetLargeIdList"));
		for (int id : appWidgetIds) {
			// remove(Object) drops the first equal string; ids that were never stored are ignored.
			list.remove(String.valueOf(id));
		}
		WidgetEventStore.saveList(context, "WasherWidgetLargeIdList", list);
		super.onDeleted(context, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first and dispatches standard widget actions, such as update to
		// onUpdate and deleted to onDeleted.
		super.onReceive(context, intent);
		String intentAction = intent.getAction();
		// A null or empty action does nothing beyond the base dispatch.
		if (!TextUtils.isEmpty(intentAction)) {
			// Deleted and disabled broadcasts skip the redraw.
			if (intentAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					|| intentAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {

			} else {
				// For an update broadcast this runs after onUpdate, so those ids are drawn a
				// second time along with all other instances.
				updateAllWidgets(context.getApplicationContext());
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
		EventLogger.logEvent("Widgets", "action", "HomeScreen_Large_onUpdate");
		for (int appWidgetId : ids) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}

		// Record widget ids that were not stored yet
		List<String> stringList = WidgetEventStore.loadList(context, "WasherWidgetLargeIdList");
		// The loaded list stays untouched as the reference for what was already stored, while new
		// ids go into this copy.
		List<String> list = new ArrayList<>(stringList);
		for (int id : ids) {
			if (!stringList.contains(String.valueOf(id))) {
				list.add(String.valueOf(id));
				EventLogger.logEvent("Widgets", "action", "HomeScreen_Large_onAdded");
				WidgetEventStore.reportWidgetEvent(context, "HomeScreen_Large");
			}
		}
		// Written back only when something was appended; example: stored [5], ids {5, 7} gives [5,
		// 7], size 1 versus 2, so it is saved.
		if (list.size() != stringList.size()) {
			WidgetEventStore.saveList(context, "WasherWidgetLargeIdList", list);
		}

		super.onUpdate(context, appWidgetManager, ids);
	}
}
