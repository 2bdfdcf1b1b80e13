package com.bravoria.call;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bravoria.call.config.CallManager;
import com.bravoria.call.config.DefaultCallConfig;
import com.bravoria.call.config.DefaultCallUi;
import com.bravoria.call.receiver.IncomingCallReceiver;
import com.bravoria.call.service.InCallWindow;
import com.bravoria.call.themes.Theme;
import com.bravoria.call.views.CallFinishedView;
import com.tormerio.app.framework.HSApplication;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host of the call tests: starts the call assistant as an app does, with a config that shows
 * alerts for every call type and offers two themes, and records what its call-state listener
 * hears.
 */
public class CallTestApplication extends HSApplication {
    /** What the call-state listener heard, in order. */
    public static final List<String> heard = new ArrayList<>();
    /** Rows of the contacts provider: number to name. */
    public static final Map<String, String> contacts = new HashMap<>();
    /** Rows of the call log: number, date, duration in seconds, type. */
    public static final List<Object[]> callLog = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The call assistant's singletons outlive one test's Application under Robolectric.
        ReflectionHelpers.setStaticField(CallManager.class, "instance", null);
        ReflectionHelpers.setStaticField(IncomingCallReceiver.CallReceiverRegistrar.class, "receiver", null);
        ReflectionHelpers.setStaticField(IncomingCallReceiver.class, "lastState", 0);
        ReflectionHelpers.setStaticField(InCallWindow.class, "window", null);
        ReflectionHelpers.setStaticField(Theme.class, "themes", null);
        ReflectionHelpers.setStaticField(com.bravoria.notification.NotificationCenter.class, "instance", null);
        heard.clear();
        contacts.clear();
        callLog.clear();
        CallManager.initialize("CallAlert", new TestCallConfig());
    }

    /** The host's config. */
    public static class TestCallConfig extends DefaultCallConfig {
        @Override
        public IncomingCallReceiver.CallStateListener getCallStateListener() {
            return new IncomingCallReceiver.CallStateListener() {
                @Override
                public void onCallStarted(String phoneNumber) {
                    heard.add("started " + phoneNumber);
                }

                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    heard.add("state " + state);
                }

                @Override
                public void onCallAnswered(String phoneNumber) {
                    heard.add("answered " + phoneNumber);
                }

                @Override
                public void onCallEnded(String phoneNumber) {
                    heard.add("ended " + phoneNumber);
                }

                @Override
                public void onScreenFlashShown(String themeName) {
                    heard.add("theme " + themeName);
                }
            };
        }

        @Override
        public CallFinishedView.AlertPolicy getCallViewStyle() {
            return new CallFinishedView.DefaultAlertPolicy() {
                @Override
                public boolean isEnabledForCallType(int callType) {
                    return true;
                }

                @Override
                public int getAppIconRes() {
                    return 0;
                }
            };
        }

        @Override
        public DefaultCallUi getCallMenuUi() {
            return new DefaultCallUi() {
                @Override
                public List<?> getThemes() {
                    return Arrays.asList(theme(1, "Neon"), theme(2, "Stars"));
                }
            };
        }

        private static Map<String, Object> theme(int id, String name) {
            Map<String, Object> theme = new HashMap<>();
            theme.put("Id", id);
            theme.put("Name", name);
            theme.put("ImageType", "resName");
            theme.put("Image", "acb_phone_in_call_default_bg");
            return theme;
        }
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
            if ("call_log".equals(uri.getAuthority())) {
                for (Object[] row : callLog) {
                    // projection: CACHED_NAME, NUMBER, DATE, DURATION[, TYPE]
                    cursor.addRow(Arrays.copyOf(new Object[]{null, row[0], row[1], row[2], row[3]}, projection.length));
                }
            } else {
                String number = uri.getLastPathSegment();
                if (contacts.containsKey(number)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals("display_name") ? contacts.get(number) : projection[i].equals("_id") ? "7" : number;
                    }
                    cursor.addRow(row);
                }
            }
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
