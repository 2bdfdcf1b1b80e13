/*
 * Static helpers shared by the call tests. setUp resets the two static tables, registers one
 * FakePhoneProvider under both the contacts and call log authorities, makes AsyncTask work run on
 * the calling thread, and forgets services started so far. Tests then fill contacts and callLog
 * and drive the code with phoneState, which broadcasts a phone state change and drains the main
 * looper. The tables are static and shared, so setUp must run before each test.
 */
package com.bravoria.call;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the call, SMS and message tests share on the real app (MyApplication under AppTestRunner): the phone's
 * contacts and call log, AsyncTasks run in place, and the call-state broadcasts the system sends.
 */
public class CallTestSupport {
    /** Rows of the contacts provider: number to name. */
    public static final Map<String, String> contacts = new HashMap<>();
    /** Rows of the call log: number, date, duration in seconds, type. */
    public static final List<Object[]> callLog = new ArrayList<>();

    /**
     * Registers the contacts and call log providers, empty, runs AsyncTask work when executed, and forgets the
     * services MyApplication's start started.
     */
    public static Application setUp() {
        // Cleared first, because these static collections would otherwise carry rows over from the
        // previous test.
        contacts.clear();
        callLog.clear();
        Robolectric.setupContentProvider(FakePhoneProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(FakePhoneProvider.class, "call_log");
        // Because each command runs at once, background work is finished when execute returns, and
        // only the main-looper part is left for idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Clearing here means later checks see only the services the test itself starts.
        shadowOf(app).clearStartedServices();
        return app;
    }

    /** Sends PHONE_STATE as the system does, with the number when given, and runs the main looper. */
    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // EXTRA_INCOMING_NUMBER is left out when number is null.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** Runs what was posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers PhoneLookup and CallLog queries from the maps above. */
    public static class FakePhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The call log authority gets every callLog row; any other authority is treated as a
            // lookup by number.
            if ("call_log".equals(uri.getAuthority())) {
                for (Object[] row : callLog) {
                    // projection: CACHED_NAME, NUMBER, DATE, DURATION[, TYPE]
                    cursor.addRow(Arrays.copyOf(new Object[]{null, row[0], row[1], row[2], row[3]}, projection.length));
                }
            } else {
                // The number is the URI's last path segment, and only an exact key match in
                // contacts gives a row.
                String number = uri.getLastPathSegment();
                if (contacts.containsKey(number)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // display_name gets the contact's name, _id a fixed "7", and every other
                        // column the number itself.
                        row[i] = projection[i].equals("display_name") ? contacts.get(number) : projection[i].equals("_id") ? "7" : number;
                    }
                    cursor.addRow(row);
                }
            }
            // An unknown number gives an empty cursor, not null.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
