/*
 * Queues widget analytics events as a JSON array in the private WidgetEvents preferences. Later,
 * on a background thread, it sends them all to EventLogger and then clears the store. Each report
 * method wraps the widget name in a one-entry map and appends {eventName: {WidgetName: name}}.
 * readWidgetEvents turns the stored array back into one single-key map per event. saveList and
 * loadList separately store a string list as one comma-joined value in a preferences file named
 * after the list.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetEventStore {
    public static void reportWidgetEvent(Context context, String widgetName) {

        Map<String, String> params = new HashMap<>();
        params.put("WidgetName", widgetName);
        saveWidgetEvent(context, "WidgetEvent", params);


    }

    public static void reportWidgetAction(Context context, String widgetName) {
        Map<String, String> params = new HashMap<>();
        params.put("WidgetName", widgetName);
        saveWidgetEvent(context, "WidgetAction", params);

    }

    public static void reportWidgetUpdate(Context context, String widgetName) {
        Map<String, String> params = new HashMap<>();
        params.put("WidgetName", widgetName);
        saveWidgetEvent(context, "WidgetUpdate", params);

    }

    /** Adds {name: params} to the stored list that sendSavedWidgetEvents sends. */
    private static synchronized void saveWidgetEvent(Context context, String name, Map<String, String> params) {
        // Being static synchronized, concurrent saves read and rewrite the array one at a time, so
        // one save cannot overwrite an event another save just appended.
        final SharedPreferences widgets = context.getSharedPreferences("WidgetEvents", Context.MODE_PRIVATE);
        JSONArray events;
        try {
            events = new JSONArray(widgets.getString("WidgetEvents", "[]"));
            events.put(new JSONObject().put(name, new JSONObject(params)));
        } catch (JSONException e) {
            // If the stored string does not parse or the new entry cannot be built, an empty array
            // is written in place of the stored events.
            events = new JSONArray();
        }
        // commit writes synchronously, so the event is stored when this method returns.
        widgets.edit().putString("WidgetEvents", events.toString()).commit();
    }

    public static void sendSavedWidgetEvents(final Context context) {
        Thread sendEventsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Map<String, String>>> widgetEvents = readWidgetEvents(context);
                Iterator<Map<String, Map<String, String>>> iterator = widgetEvents.iterator();
                // Each stored map has one key, so every saved event gives one EventLogger call
                // with its name and parameters, in the order saved.
                while (iterator.hasNext()) {
                    Map<String, Map<String, String>> next = iterator.next();
                    for (String key : next.keySet()) {
                        Map<String, String> paramsMap = next.get(key);
                        EventLogger.logEvent(key, paramsMap);
                    }
                }

                // Runs only after every event has been logged, and wipes every key in the
                // WidgetEvents file, not only the array.
                clearWidgetEvents(context);
            }
        });

        sendEventsThread.start();
    }

    private static void clearWidgetEvents(Context context) {
        final SharedPreferences widgets = context.getSharedPreferences("WidgetEvents", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgets.edit();
        editor.clear();
        editor.commit();
    }

    private static List<Map<String, Map<String, String>>> readWidgetEvents(Context context) {
        final SharedPreferences widgets = context.getSharedPreferences("WidgetEvents", Context.MODE_PRIVATE);
        // An absent value defaults to "", which fails to parse and yields an empty array, so
        // nothing is sent.
        String eventsStr = widgets.getString("WidgetEvents", "");
        JSONArray eventArray = null;
        try {
            eventArray = new JSONArray(eventsStr);
        } catch (JSONException e) {
            eventArray = new JSONArray();
        }

        List<Map<String, Map<String, String>>> events = new ArrayList<>();

        for (int i = 0; i < eventArray.length(); i++) {
            JSONObject obj = eventArray.optJSONObject(i);
            Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
            // Only the first key of each object is read, and saveWidgetEvent writes exactly one:
            // {"WidgetAction":{"WidgetName":"Clock"}} becomes WidgetAction -> {WidgetName=Clock}.
            String eventName = obj.names().optString(0);
            JSONObject paramsObj = obj.optJSONObject(eventName);
            HashMap<String, String> params = new HashMap<String, String>();
            map.put(eventName, params);
            if (paramsObj != null) {
                JSONArray paramsNames = paramsObj.names();
                for (int j = 0; j < paramsNames.length(); j++) {
                    String paramName = paramsNames.optString(j);
                    params.put(paramName, paramsObj.optString(paramName));
                }
            }
            events.add(map);


        }

        return events;
    }

    /**
     * Puts a comma before every element except the first: ["a","b","c"] gives "a,b,c", an empty
     * list gives "", and null gives null. An element that contains a comma splits apart again in
     * loadList.
     */
    public static String joinWithComma(List<String> list) {
        if (list == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        boolean first = false;
        for (String str : list) {
            if (first) {
                builder.append(",");
            } else {
                first = true;
            }
            builder.append(str);
        }

        return builder.toString();
    }

    public static void saveList(Context context, String name, List<String> chargingViews) {
        String joinWithComma = joinWithComma(chargingViews);
        final SharedPreferences widgets = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgets.edit();
        // name is both the preferences file and the key; a null list stores null, which removes
        // the key, so loadList then returns an empty list.
        editor.putString(name, joinWithComma);
        editor.commit();
    }

    public static List<String> loadList(Context context, String name) {
        final SharedPreferences list = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String listString = list.getString(name, null);
        List<String> eventsList;
        if (listString == null || listString.length() == 0) {
            eventsList = new ArrayList<>();
        } else {
            // A non-empty value gives a fixed-size list from Arrays.asList, so callers cannot add
            // or remove items, while the empty case returns a growable ArrayList; "a,b" loads as
            // [a, b].
            eventsList = Arrays.asList(listString.split(","));
        }

        return eventsList;
    }

}
