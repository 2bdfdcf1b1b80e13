/*
 * Exposes the process's one SessionManager through ContentProvider.call, so the method-name
 * strings act as a small RPC protocol between processes. Each name maps to one manager call, and
 * any answer goes back in a Bundle under a fixed extra key. The table methods do nothing, because
 * only call carries data.
 */
package net.vallara.common.session;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The session provider at authority &lt;package&gt;.common_session: answers SessionClient's calls from any
 * process with the one SessionManager of the process it runs in.
 */
public class SessionProvider extends ContentProvider {

    /** Nothing to set up: SessionManager is made on first use. */
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Runs one of SessionClient's methods and returns its answer, or null for an unknown method. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SessionManager manager = SessionManager.getInstance();
        Bundle result = new Bundle();
        // A switch on a String throws NullPointerException when method is null.
        switch (method) {
            case "METHOD_ON_ACTIVITY_START":
                // call carries only strings and a Bundle, so no Activity is passed and
                // onActivityStart2 gets null.
                manager.onActivityStart2(null);
                break;
            case "METHOD_ON_ACTIVITY_STOP":
                // A missing extras Bundle and a missing key both read as false, so a stop without
                // the flag counts as not back-pressed.
                manager.onActivityStop2(null, extras != null && extras.getBoolean("EXTRA_IS_BACK_PRESSED"));
                break;
            case "METHOD_GET_CURRENT_SESSION_ID":
                result.putInt("EXTRA_SESSION_ID", manager.getSessionId());
                break;
            case "METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION":
                result.putBoolean("EXTRA_IS_FIRST_SESSION", manager.isFirstSession());
                break;
            case "METHOD_GET_FIRST_SESSION_START_TIME":
                result.putLong("EXTRA_TIME", manager.getFirstSessionStartTime());
                break;
            case "METHOD_GET_TOTAL_USAGE_SECONDS":
                result.putFloat("EXTRA_TOTAL_USAGE_SECONDS", manager.getTotalUsageSeconds());
                break;
            case "METHOD_FORCE_END_SESSION":
                manager.forceEndSession2();
                break;
            default:
                return null;
        }
        // Commands without an answer still return the empty Bundle, so a caller can tell a handled
        // call from an unknown method, which gets null.
        return result;
    }

    /** No table: null. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /** No table: null. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** No table: null. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** No table: 0. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** No table: 0. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
