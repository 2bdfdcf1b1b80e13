/*
 * Small variant of the home-screen widget: its button broadcasts to StartLightReceiverSmall and
 * updateWidget chooses its image from AppConstants.stateUnset. onUpdate redraws the given ids and
 * onReceive redraws every instance for any non-empty action other than deleted or disabled. Widget
 * ids are tracked as strings in a list stored through WidgetEventStore under
 * "WasherWidgetSmallIdList", separate from the large widget's list; onUpdate appends unseen ids
 * and logs each one as added, while onDeleted removes ids, so an id counts as added only while it
 * is missing from the list.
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
import com.zalrano.ledflashlight.washer.receiver.StartLightReceiverSmall;
import com.sunspotmix.torch.R;

import java.util.ArrayList;
import java.util.List;

public class WasherWidgetSmall extends AppWidgetProvider {
	/**
	 * Redraws every id registered for this provider class; any exception is printed, not rethrown,
	 * and stops the remaining redraws.
	 */
	private void updateAllWidgets(Context context) {
		try {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName name = new ComponentName(context, WasherWidgetSmall.class);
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
		Intent intent = new Intent(context, StartLightReceiverSmall.class);
		// A fixed request code 0 and an identical intent mean all small instances share a single
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.washer_widget_layout_small);

		// Pick the button image from the current light state
		if (1 == AppConstants.stateUnset) {
			// The selector drawables let the button image change with the view's pressed state.
			views.setImageViewResource(R.id.widgetbtnsmall, R.drawable.widgetsmallonselector);
		} else {
			views.setImageViewResource(R.id.widgetbtnsmall, R.drawable.widgetsmallselector);
		}

		views.setOnClickPendingIntent(R.id.widgetbtnsmall, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		EventLogger.logEvent("Widgets", "action", "HomeScreen_Small_onDeleted");
		WidgetEventStore.reportWidgetAction(context, "HomeScreen_Small");


		// Copy into an ArrayList so entries can be removed regardless of the list type loadList
		// returns.
		List<String> list = new ArrayList<>(WidgetEventStore.loadList(context, "WasherWidgetSmallIdList"));
		for (int id : appWidgetIds) {
			// Removes by string equality; an id not present leaves the list unchanged.
			list.remove(String.valueOf(id));
		}
		WidgetEventStore.saveList(context, "WasherWidgetSmallIdList", list);
		super.onDeleted(context, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// Base dispatch comes first, routing update broadcasts to onUpdate and deleted broadcasts
		// to onDeleted.
		super.onReceive(context, intent);
		String intentAction = intent.getAction();
		// Null or empty actions get no extra handling.
		if (!TextUtils.isEmpty(intentAction)) {
			if (intentAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					|| intentAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {

			} else {
				// Runs for every other action, including update, so ids just drawn by onUpdate are
				// drawn again here.
				updateAllWidgets(context.getApplicationContext());
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
		EventLogger.logEvent("Widgets", "action", "HomeScreen_Small_onUpdate");
		for (int appWidgetId : ids) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}


		// Record widget ids that were not stored yet
		List<String> stringList = WidgetEventStore.loadList(context, "WasherWidgetSmallIdList");
		// The loaded list is kept as the membership reference; new ids are appended to this copy
		// only.
		List<String> list = new ArrayList<>(stringList);
		for (int id : ids) {
			// Example: stored ["3"], ids {3, 9}: 3 is skipped, 9 is appended and reported once as
			// added.
			if (!stringList.contains(String.valueOf(id))) {
				list.add(String.valueOf(id));
				EventLogger.logEvent("Widgets", "action", "HomeScreen_Small_onAdded");
				WidgetEventStore.reportWidgetEvent(context, "HomeScreen_Small");
			}
		}
		// Saves only if the size grew, avoiding a write when every id was already known.
		if (list.size() != stringList.size()) {
			WidgetEventStore.saveList(context, "WasherWidgetSmallIdList", list);
		}

		super.onUpdate(context, appWidgetManager, ids);
	}
}
