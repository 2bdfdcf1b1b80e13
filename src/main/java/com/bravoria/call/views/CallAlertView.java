/*
 * Builds the card shown after a phone call: the constructor picks a missed-call or end-call layout
 * by callType, and each init method seeds the name and duration fields, calls getCallLog to refine
 * them, then fills the texts. getCallLog rewrites contactName, phoneNumber and durationText, which
 * the init methods read right after it returns. The close button, the callback button, Home or
 * recent-apps presses and any key event all lead to dismiss. A guide layout, with an optional
 * privacy-policy link, is then appended to the ad container.
 */
package com.bravoria.call.views;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.HomeKeyWatcher;
import com.bravoria.util.DisplayUtils;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.notification.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Call card built in code only; callType 2 gets the missed-call layout and every other value gets
 * the end-call layout, with extra texts only for 1 and 3.
 */
@SuppressLint("ViewConstructor")
public class CallAlertView extends FrameLayout {
    private View container;
    private TextView mainText;
    private TextView subHint;
    /**
     * Assigned by whichever init method ran; the constructor needs it non-null when it adds the
     * guide view.
     */
    private FrameLayout adContainer;
    private Context context;
    private int callType;
    /**
     * Starts as the zero-minute string and is replaced by getCallLog only when the call log has
     * entries.
     */
    private String durationText;
    private String contactName;
    /**
     * May be swapped for the contact's normalized number by getCallLog, which later call-log
     * matching then compares against.
     */
    private String phoneNumber = "";
    private Typeface typeface;
    private HomeKeyWatcher callStateWatcher;

    /**
     * duration is in milliseconds; the end-call view divides it by 1000 to get seconds.
     */
    public CallAlertView(Context context, int callType, String phoneNumber, long duration) {
        super(context);
        this.context = context;
        this.callType = callType;
        this.phoneNumber = phoneNumber;
        // Loaded before the init methods run, because both apply it to a text view.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCond-Bold.otf");

        // 2: missed call
        if (this.callType == 2) {
            initMissedCallView(phoneNumber, duration);
        } else {
            initEndCallView(phoneNumber, duration);
        }

        // These lookups only succeed after an init method has inflated its layout into this view.
        container = findViewById(R.id.alert_call_container);
        ImageView closeButton = (ImageView) findViewById(R.id.alert_close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 监听 Home 键
        callStateWatcher = new HomeKeyWatcher(context.getApplicationContext());
        callStateWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                dismiss();
            }

            @Override
            public void onRecentAppsPressed() {
                dismiss();
            }
        });
        // Registered after the listener is set; dismiss is the only place that releases it.
        callStateWatcher.register();

        // Inflated without a parent so it can be added to adContainer below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.acb_out_app_guide_layout, null);

        // The flag defaults to false, so without config the link stays hidden and the padding is
        // left as inflated.
        if (ConfigStore.getBoolean(false, new String[]{"Application", "Policy", "CallAssistantShow"})) {
            TextView policy = (TextView) view.findViewById(R.id.outapp_guide_privacy_policy);
            String sourceString = getResources().getString(R.string.privacy_policy);
            SpannableString mSpannableString = new SpannableString(sourceString);
            // The link target comes from config and is empty when the key is missing.
            URLSpan urlSpan = new URLSpan(ConfigStore.getStringWithDefault("", new String[]{"Application", "Policy", "PrivacyPolicy"})) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // super runs first so the usual link styling stays and only the color is
                    // replaced.
                    ds.setColor(getResources().getColor(R.color.acb_phone_out_alert_sub_text_color));
                }
            };
            // The span covers the whole text, so any tap on it opens the URL.
            mSpannableString.setSpan(urlSpan, 0, sourceString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            policy.setText(mSpannableString);
            // Without LinkMovementMethod the TextView ignores taps on the URLSpan.
            policy.setMovementMethod(LinkMovementMethod.getInstance());
            policy.setVisibility(View.VISIBLE);

            LinearLayout guideLayout = (LinearLayout) view.findViewById(R.id.outapp_guide_layout);
            // Only the bottom padding is cleared, making room for the visible link.
            guideLayout.setPadding(guideLayout.getPaddingLeft(), guideLayout.getPaddingTop(), guideLayout.getPaddingRight(), 0);
        }
        adContainer.setVisibility(View.VISIBLE);
        adContainer.addView(view);
    }

    /**
     * Does not remove this view itself; it broadcasts a notification for whatever hosts the card
     * to finish.
     */
    private void dismiss() {
        NotificationCenter.sendNotification("FINISH_CALL_IDLE_ALERT_ACTIVITY");
        callStateWatcher.release();
    }

    private void initMissedCallView(final String phoneNumber, long duration) {
        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_miss_call, this);
        mainText = (TextView) findViewById(R.id.alert_main_text);
        mainText.setTypeface(typeface);
        TextView hint1View = (TextView) findViewById(R.id.alert_call_hint1);
        subHint = (TextView) findViewById(R.id.alert_call_hint2);
        FrameLayout callbackButton = (FrameLayout) findViewById(R.id.alert_callback_btn);
        callbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly; NEW_TASK is required when the context is
                // not an Activity.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DisplayUtils.startActivitySafely(context, intent);
                dismiss();
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);

        // Seeded before getCallLog so a failed or empty log still leaves a zero-minute text and
        // the raw number as the name.
        durationText = context.getString(R.string.acb_alert_call_duration_min, 0);
        contactName = this.phoneNumber;

        getCallLog();

        // A contact with a null or empty display name leaves the layout's default text in place.
        if (!TextUtils.isEmpty(contactName)) {
            mainText.setText(contactName);
        }

        hint1View.setText(context.getString(R.string.acb_alert_call_missed));
        SimpleDateFormat format = null;
        // Follows the device clock setting; "kk" shows hours 1 to 24, and the time shown is when
        // the card is built, not when the call came in.
        if (DateFormat.is24HourFormat(getContext())) {
            format = new SimpleDateFormat("kk:mm");
        } else {
            format = new SimpleDateFormat("h:mm aa");
        }
        subHint.setText(context.getString(R.string.acb_alert_call_missed_time) + format.format((new Date())));
    }

    private void initEndCallView(final String phoneNumber, long duration) {
        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_end_call, this);
        mainText = (TextView) findViewById(R.id.alert_main_text);
        TextView hint1View = (TextView) findViewById(R.id.alert_call_hint1);
        TextView durationTextView = (TextView) findViewById(R.id.alert_contact_duration);
        durationTextView.setTypeface(typeface);
        subHint = (TextView) findViewById(R.id.alert_call_hint2);
        FrameLayout callbackButton = (FrameLayout) findViewById(R.id.alert_callback_btn);
        callbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DisplayUtils.startActivitySafely(context, intent);
                dismiss();
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);

        // Same seeding as in the missed-call view, for the same reason.
        durationText = context.getString(R.string.acb_alert_call_duration_min, 0);
        contactName = this.phoneNumber;

        getCallLog();

        if (!TextUtils.isEmpty(contactName)) {
            mainText.setText(contactName);
        }

        String contactDuration = "";
        // A zero duration leaves the timer text empty.
        if (duration != 0) {
            // Example: 3725000 ms gives 3725 s, 62 min and 5 s, then 1 h and 2 min, formatted as
            // "01:02:05".
            int second = (int) duration / 1000;
            int mins = second / 60;
            int restSeconds = second % 60;

            int hours = mins / 60;
            int restMins = mins % 60;

            contactDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, restMins, restSeconds);
        }
        // Type 2 never reaches here, and other unknown types fall to default, keeping only the
        // name.
        switch (callType) {
            // outgoing call
            case 1:
                if (!TextUtils.isEmpty(durationText)) {
                    subHint.setText(durationText);
                }

                // A zero-length outgoing call shows the name in place of a timer and hides the
                // callback button.
                if (duration == 0) {
                    hint1View.setText(R.string.acb_alert_call_outgoing_title);
                    durationTextView.setText(contactName);
                    callbackButton.setVisibility(GONE);
                } else {
                    hint1View.setText(R.string.acb_alert_call_calling_title);
                    durationTextView.setText(contactDuration);
                }
                break;
            // answered incoming call
            case 3:
                durationTextView.setText(contactDuration);
                if (!TextUtils.isEmpty(durationText)) {
                    subHint.setText(durationText);
                }
                hint1View.setText(R.string.acb_alert_call_calling_title);
                break;
            default:
                break;
        }
    }

    /**
     * Runs in two steps: a contacts lookup for name and normalized number, then a call-log scan
     * that totals this month's talk time into durationText.
     */
    private void getCallLog() {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        // PhoneLookup matches the number loosely against contacts, so formatting differences still
        // hit.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
        // NORMALIZED_NUMBER exists only from API 16, hence the separate projection for older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection = new String[]{PhoneLookup._ID, PhoneLookup.NORMALIZED_NUMBER, PhoneLookup.DISPLAY_NAME};
        }

        try {
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    String normalizedPhoneNumber = cursor.getString(cursor
                            .getColumnIndex(PhoneLookup.NORMALIZED_NUMBER));
                    if (!TextUtils.isEmpty(normalizedPhoneNumber)) {
                        phoneNumber = normalizedPhoneNumber;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Sorted newest first so the scan can stop at the first entry outside the current month.
        cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{
                CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION
        }, null, null, CallLog.Calls.DATE + " DESC");

        // With no entries durationText keeps its zero-minute seed.
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // Sum the call durations of the current month, newest first
        int contactDuration = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(0);
            String logPhoneNumber = cursor.getString(1);
            // The cached call-log name is used only if contactName is still empty after the
            // lookup.
            if (phoneNumber.equalsIgnoreCase(logPhoneNumber)
                    && !TextUtils.isEmpty(name) && TextUtils.isEmpty(contactName)) {
                contactName = name;
            }

            Date date = new Date(cursor.getLong(2));
            Calendar logCalendar = Calendar.getInstance();
            logCalendar.setTime(date);
            int month = logCalendar.get(Calendar.MONTH);

            logCalendar.setTime(new Date());
            int currentMonth = logCalendar.get(Calendar.MONTH);

            // Ends the scan at the first entry whose calendar month differs from now.
            if (month != currentMonth) {
                break;
            }
            // The DURATION column is in seconds.
            contactDuration += cursor.getInt(3);
            cursor.moveToNext();
        }
        cursor.close();

        // Example: 4000 s gives 66 min, which exceeds 60, so the text shows 1 h 6 min; 1800 s
        // gives 30 min and the minutes-only string.
        int mins = contactDuration / 60;
        if (mins > 60) {
            int hours = mins / 60;
            mins = mins % 60;
            durationText = context.getString(R.string.acb_phone_alert_call_duration_hour, hours,
                    mins);
        } else {
            durationText = context.getString(R.string.acb_alert_call_duration_min, mins);
        }
    }

    private String getCallTypeStr() {
        String str = "";

        switch (callType) {
            case 2:
                str = "in_fail";
                break;
            case 1:
                str = "out";
                break;
            case 3:
                str = "in_suc";
                break;
            default:
        }
        return str;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        dismiss();
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
