/*
 * Fills a CallIdleAlertActivity.CallAlertData on a background thread, then opens
 * CallIdleAlertActivity with it. doInBackground reads only the first argument. It resolves a
 * contact name from the contacts provider and falls back to a cached name in the call log. It then
 * walks the call log newest first to total this month's talk time, note the duration of a call
 * that just ended and count missed calls since a stored time. The same data object it was given is
 * changed and returned, so onPostExecute receives it on the main thread and passes it to the
 * activity as the extra "KEY_CALL_DATA".
 */
package com.bravoria.call.contact;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bravoria.call.R;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Looks up the caller's name and this month's call statistics, then shows the idle call alert.
 */
public class CallAlertInfoTask extends AsyncTask<CallIdleAlertActivity.CallAlertData, Object, CallIdleAlertActivity.CallAlertData> {

    /**
     * Parses a call log column, returning defaultValue for null, empty, the literal text "null" or
     * any unparseable value; for example "45" gives 45 and "4.5" gives the default.
     */
    private int parseIntOrDefault(String str, int defaultValue) {
        int result = defaultValue;
        if (!TextUtils.isEmpty(str) && !str.equals("null")) {
            try {
                result = Integer.parseInt(str);
            } catch (Exception e){}
        }
        return result;
    }

    @Override
    protected CallIdleAlertActivity.CallAlertData doInBackground(CallIdleAlertActivity.CallAlertData... params) {
        // Only params[0] is read, so execute must be called with at least one CallAlertData.
        CallIdleAlertActivity.CallAlertData callData = params[0];

        String number = callData.phoneNumber;

        String contactName = null;

        //lookup number
        Cursor nameCursor = null;
        ContentResolver cr = HSApplication.getAppContext().getContentResolver();
        // The number is URI-encoded because it is appended as a path segment of the lookup filter
        // URI.
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };
        try {
            nameCursor = cr.query(uri, projection, null, null, null);
            if (nameCursor != null) {
                // Only the first match's display name is used. A null cursor or no rows leaves
                // contactName null, and so does a failed query, such as one without contacts
                // permission, which is only logged.
                if (nameCursor.moveToFirst()) {
                    contactName = nameCursor
                            .getString(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }

        Cursor cursor = null;
        // Errors while reading the call log are ignored, so callData keeps whatever counts were
        // reached and durationText may stay unset; the cursor is still closed.
        try {
            // Rows come newest first, which the loop relies on to stop at the first row outside
            // the current month.
            cursor = cr.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                            CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                    null, null, "date DESC");
            if (cursor != null && cursor.getCount() > 0) {
                final Calendar calendar = Calendar.getInstance();
                int curMonth = calendar.get(Calendar.MONTH);
                long now = calendar.getTimeInMillis();

                // Missed calls are counted only from this stored time on; with no stored value the
                // default Long.MAX_VALUE lies after every real call date, so no call counts as
                // missed.
                long missedStartTime = Preferences.getDefault().getLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", Long.MAX_VALUE);
                Date missedStart = new Date(missedStartTime);

                int durationInSeconds = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    String phone = cursor.getString(1);
                    if (phone != null) {
                        // The call log's cached name is a fallback used only while the contacts
                        // lookup has found nothing, and the first matching row wins. The match is
                        // a plain case-insensitive string comparison, so the same number written
                        // in another format does not match.
                        if (phone.equalsIgnoreCase(number) && !TextUtils.isEmpty(name) && TextUtils.isEmpty(contactName)) {
                            contactName = name;
                        }
                    }
                    String callDate = cursor.getString(2);
                    // A row with no date is treated as happening now, so it counts toward the
                    // current month.
                    Date callDayTime = new Date(callDate == null ? System.currentTimeMillis() : Long.parseLong(callDate));
                    calendar.setTime(callDayTime);
                    int callMonth = calendar.get(Calendar.MONTH);
                    // Only the month field is compared; the first row from another month ends the
                    // loop, since every later row is older.
                    if (callMonth == curMonth) {
                        String duration = cursor.getString(3);
                        int seconds  = parseIntOrDefault(duration, 0);
                        durationInSeconds += seconds;

                        long callTime = calendar.getTimeInMillis();
                        // This covers calls that ended within the last 60000 ms. Older rows are read later,
                        // so if several fall in that window, the oldest one's duration wins.
                        if ((now - (callTime + seconds * 1000L)) < 1000 * 60) {
                            callData.lastCallDuration = seconds;
                        }

                        // Rows at or after missedStart are checked, and only those whose type
                        // equals MISSED_TYPE add to missedCallCount; an unreadable type becomes 0,
                        // which never matches.
                        if (!callDayTime.before(missedStart)) {
                            String callType = cursor.getString(4);
                            int type = parseIntOrDefault(callType, 0);
                            if (type == CallLog.Calls.MISSED_TYPE) {
                                callData.missedCallCount++;
                            }
                        }
                    } else {
                        break;
                    }
                    cursor.moveToNext();
                }

                // Seconds are cut to whole minutes, and only totals above 60 minutes use the hour
                // format: 7500 s is 125 min, shown as 2 h and 5 min, while 3600 s is 60 min and
                // stays in the minute format.
                int durationInMinutes = durationInSeconds / 60;
                if (durationInMinutes > 60) {
                    int hours = durationInMinutes / 60;
                    int minutes = durationInMinutes % 60;
                    callData.durationText = HSApplication.getAppContext().getString(R.string.acb_phone_alert_call_duration_hour, hours, minutes);
                } else {
                    callData.durationText = HSApplication.getAppContext().getString(R.string.acb_alert_call_duration_min, durationInMinutes);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // If both queries failed, contactName is set to null here.
        callData.contactName = contactName;
        return callData;
    }

    @Override
    protected void onPostExecute(CallIdleAlertActivity.CallAlertData callData) {
        // The activity is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK also clears any task already holding it, so the alert
        // opens fresh.
        Intent intent = new Intent(HSApplication.getAppContext(), CallIdleAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("KEY_CALL_DATA", callData);

        // A failure to start the activity is only logged, and no alert appears.
        try {
            HSApplication.getAppContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
