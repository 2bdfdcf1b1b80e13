/*
 * Shows an incoming sms as a full-screen alert with the sender, an inline reply box and an ad, or
 * hands it to the notification center while the keyguard is locked. start builds the intent, and
 * onCreate reads the config, the reporter and the sms and contact extras, wires the home and
 * recents watcher, then lets setupAlertViews build the list, title, buttons, reply input and ad
 * fragment. A reply goes through sendReply to SmsManager, whose sent broadcast drives
 * showSendSuccess or showSendFailure one second later. Exits from the alert's own listeners go
 * through finishWithReason so the reporter learns why it closed, and onDestroy reports again and
 * logs a bucketed stay time gathered across onResume and onPause.
 */
package com.bravoria.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravoria.call.R;
import com.bravoria.call.HomeKeyWatcher;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.contact.ContactInfo;
import com.bravoria.notification.NotificationAdapter;
import com.bravoria.notification.NotificationCenter;
import com.bravoria.notification.NotificationData;
import com.bravoria.notification.SmsNotification;
import com.bravoria.util.DisplayUtils;
import com.bravoria.util.MessageViewEvents;
import com.bravoria.views.AdFragment;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;

import java.util.ArrayList;

public class SmsMessageAlertActivity extends AppCompatActivity {
    private static final String TAG = SmsMessageAlertActivity.class.getSimpleName();

    private static final String EXTRA_SMS = "com.bravoria.service.extra.sms";
    private static final String EXTRA_CONTACT = "com.bravoria.service.extra.contact";

    /**
     * Reasons passed to the reporter's onExit; onDestroy adds ACTIVITY_DESTROY after any reason an
     * earlier exit path already reported.
     */
    public enum ExitReason {
        BACK,
        HOME,
        RECENTS,
        CLOSE,
        OPEN_APP,
        REPLY,
        CLICK_AD,
        READ_CONTACT_ERROR,
        ACTIVITY_DESTROY
    }

    private HomeKeyWatcher homeKeyWatcher;
    private SmsNotification alert;
    /**
     * Built while the activity is constructed, so it posts to the main looper and the delayed
     * send-result runnables touch views on that thread; finishWithReason clears all of its pending
     * callbacks.
     */
    private Handler handler = new Handler();

    private EditText editText;
    private ImageView replyIcon;
    private ProgressBar progressBar;
    private ImageView sendFailedTip;
    /**
     * Created on the first reply and kept for later ones, so it is registered at most once;
     * onDestroy unregisters it only if it exists.
     */
    private BroadcastReceiver sentReceiver;
    private MessageViewEvents.AlertConfig settings;
    /**
     * Uptime in milliseconds at the latest onResume; onPause subtracts it to add the visible span
     * to stayTime.
     */
    private long resumeTime;
    private long stayTime;
    private MessageViewEvents.MessageViewListener alertReporter;
    /**
     * Set once the ad fragment reports onAdShown; onDestroy passes it to the reporter and calls
     * onDismissed only when it is true.
     */
    private boolean adLoaded;
    private String alertShowWhere;
    private ContactInfo contact;


    /**
     * The contact is added only when one was found, so onCreate may read a null contact; NEW_TASK
     * lets a non-activity context such as a service start this activity.
     */
    public static void start(Context context, SmsNotification alert, ContactInfo contact) {
        Intent intent = new Intent(context, SmsMessageAlertActivity.class);
        if (contact != null){
            intent.putExtra(EXTRA_CONTACT, contact);
        }
        intent.putExtra(EXTRA_SMS, alert);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // While the keyguard is locked the sms goes to the notification center instead
        if (DisplayUtils.isKeyguardLocked(HSApplication.getAppContext(), false)) {
            // Returns before startActivity, so the alert is not shown over a locked keyguard.
            NotificationCenter.getInstance().onSmsReceived(alert);
            return;
        }

        context.startActivity(intent);
    }

    private void setupAlertViews(ContactInfo contact, final SmsNotification alert) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter gets a one-item list holding only this sms.
        ArrayList<NotificationData> items = new ArrayList<>();
        items.add(alert);
        RecyclerView.Adapter adapter = new NotificationAdapter(items);
        recyclerView.setAdapter(adapter);

        TextView titleView = (TextView) findViewById(R.id.phone_number);
        // Prefers the contact's name and falls back to alert.title, which the code also uses as
        // the phone number for replies and the composer.
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            titleView.setText(contact.getName());
        } else {
            titleView.setText(alert.title);
        }

        ImageView closeBtn = (ImageView) findViewById(R.id.alert_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithReason(ExitReason.CLOSE);
                alertReporter.onCloseClicked();
            }
        });

        // The default-app shortcut gets its listener and is made visible only when the config's
        // isAlertEnabled is true; otherwise it keeps its layout visibility.
        boolean isInDefaultStatus = settings.isAlertEnabled();
        ImageView defaultJump = (ImageView) findViewById(R.id.jump_to_default);
        if (isInDefaultStatus) {
            defaultJump.setVisibility(View.VISIBLE);
            defaultJump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSmsComposer(alert.title);
                    alertReporter.onOpenAppClicked();
                }
            });
        }

        setupReplyInput(alert.title);
        showAdFragment();
    }

    /**
     * Reports the reason, stops the home watcher and drops pending handler work so no delayed
     * send-result runnable touches views after finishing; onDestroy later releases the watcher
     * again and reports ACTIVITY_DESTROY as a second exit.
     */
    private void finishWithReason(ExitReason reason) {
        alertReporter.onExit(reason);
        if (homeKeyWatcher != null) {
            homeKeyWatcher.release();
        }
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    private void setupReplyInput(final String phoneNumber) {
        // Pan mode shifts the window so the soft keyboard does not cover the reply box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        editText = (EditText) findViewById(R.id.edit_text);
        final Drawable textViewBackground = editText.getBackground();
        textViewBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        replyIcon = (ImageView) findViewById(R.id.reply_icon);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        sendFailedTip = (ImageView) findViewById(R.id.sms_send_failed_tip);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The keyboard's send action sends the text; returning false keeps the default editor
        // handling, and unlike the reply icon this path does not call onReplyClicked.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendReply(phoneNumber, editText.getText().toString());
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertReporter.onResume();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            // Remembers whether the icon is enabled, so it is only toggled on the change between
            // empty and non-empty text.
            private boolean replyEnabled;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                int length = text.length();
                if (length == 0) {
                    replyIcon.setEnabled(false);
                    replyEnabled = false;
                } else if (!replyEnabled) {
                    replyIcon.setEnabled(true);
                    replyEnabled = true;
                }

                // Stop further input once the text nears the single sms size
                if (s.toString().getBytes().length >= 130 + 7) {
                    InputFilter filter = new InputFilter.LengthFilter(length);
                    editText.setFilters(new InputFilter[]{filter});
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts disabled because the box is empty; the text watcher enables it on the first
        // character.
        replyIcon.setEnabled(false);
        replyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(editText.getText())) {
                    sendReply(phoneNumber, editText.getText().toString());
                    alertReporter.onReplyClicked();
                }
            }
        });

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.acb_phone_sms_reply_color), PorterDuff.Mode.SRC_IN);
    }

    @SuppressWarnings("deprecation")
    private void sendReply(String phoneNumber, String text) {
        // An empty number or text returns before any UI change, so the progress bar only appears
        // for an attempted send.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(text)) {
            return;
        }
        editText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // The same action string names the pending broadcast and the receiver filter, so both must
        // stay equal for the send result to arrive.
        String SENT = "SMS_SENT";

        // Request code 0 and flags 0 make repeated replies get the matching PendingIntent, and the
        // receiver reads each result through getResultCode.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        if (sentReceiver == null) {
            sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any result other than RESULT_OK is shown as a failure.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            showSendSuccess();
                            break;
                        default:
                            showSendFailure();
                            break;
                    }
                }
            };
            registerReceiver(sentReceiver, new IntentFilter(SENT));
        }
        SmsManager sm = SmsManager.getDefault();
        // If sendTextMessage throws, the failure is posted for one second later, and the lines
        // below still switch to the progress bar first, so that runnable then restores the icon
        // and shows the tip.
        try {
            sm.sendTextMessage(phoneNumber, null, text, sentPI, null);
        } catch (Exception e) {
            showSendFailure();
            e.printStackTrace();
        }
        sendFailedTip.setVisibility(View.GONE);
        replyIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * alert.title becomes the recipient in the smsto URI, and the alert finishes right after
     * launching the composer.
     */
    private void openSmsComposer(String phoneNumber) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        startActivity(intent);
        finishWithReason(ExitReason.OPEN_APP);
    }

    /**
     * The listener turns an ad click into a CLICK_AD exit, records that an ad was shown for
     * onDestroy, and reveals the ad container only once the ad attaches.
     */
    private void showAdFragment() {
        AdFragment adFragment = new AdFragment();
        AdFragment.AdFragmentListener listener = new AdFragment.AdFragmentListener() {
            @Override
            public void onAdClicked() {
                alertReporter.onTimeout();
                finishWithReason(ExitReason.CLICK_AD);
            }

            @Override
            public void onAdShown() {
                adLoaded = true;
            }

            @Override
            public void onAdAttached() {
                findViewById(R.id.ad_fragment).setVisibility(View.VISIBLE);
            }
        };

        adFragment.setListener(listener);
        // The config's alert title is used as the ad placement name.
        String adPlacement = settings.getAlertTitle();
        Bundle args = new Bundle();
        // Passes whether the ad feature is enabled in the config, alongside the placement name.
        args.putBoolean("ACB_PHONE_MESSAGE_AD_SHOW", CallManager.getInstance().getConfig().getAdConfig().isFeatureEnabled());
        args.putString("ad_placement", adPlacement);
        adFragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.ad_fragment, adFragment).commit();
    }


    private void showSendSuccess() {
        // After a one-second delay the alert finishes with REPLY; the toast uses the application
        // context so it can still show while the activity finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                final View animationView = findViewById(R.id.container);
                finishWithReason(ExitReason.REPLY);

                animationView.getLocationOnScreen(new int[2]);
                Toast.makeText(getApplicationContext(), R.string.acb_phone_sms_send_successfully_toast, Toast.LENGTH_SHORT).show();
            }

        }, 1000);

    }

    private void showSendFailure() {
        // After one second the reply icon returns with the failure tip and the typed text still in
        // the box, so the user can retry the same message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                replyIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                sendFailedTip.setVisibility(View.VISIBLE);
            }
        }, 1000);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithReason(ExitReason.BACK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config and reporter are fetched before any view setup because setupAlertViews, the
        // listeners and onDestroy all use them.
        settings = CallManager.getInstance().getConfig().getAdConfig();
        alertReporter = CallManager.getInstance().getConfig().getAdListener();
        alert = (SmsNotification) getIntent().getSerializableExtra(EXTRA_SMS);
        contact = (ContactInfo) getIntent().getSerializableExtra(EXTRA_CONTACT);

        setContentView(R.layout.acb_phone_sms_message_assistant_alert);
        ImageView customizeView = (ImageView) findViewById(R.id.customize_app_name);
        // The value is used as a drawable resource id; 0 means no image, so the view is hidden.
        int imageResId = settings.getAlertType();
        if (imageResId != 0) {
            customizeView.setImageResource(imageResId);
        } else {
            customizeView.setVisibility(View.GONE);
        }
        // Home and recents presses each close the alert with their own reason; the watcher is
        // released in finishWithReason and again in onDestroy.
        homeKeyWatcher = new HomeKeyWatcher(getApplicationContext());
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                finishWithReason(ExitReason.HOME);
            }

            @Override
            public void onRecentAppsPressed() {
                finishWithReason(ExitReason.RECENTS);
            }
        });
        homeKeyWatcher.register();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // A missing sms extra finishes without building views or reporting onShown, while
        // onDestroy still reports ACTIVITY_DESTROY and logs the stay time.
        if (alert != null) {
            setupAlertViews(contact, alert);
            alertShowWhere = "NotOnLockScreen";
            alertReporter.onShown();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (homeKeyWatcher != null) {
            homeKeyWatcher.release();
        }
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
        }

        alertReporter.onExit(ExitReason.ACTIVITY_DESTROY);
        alertReporter.onScreenStateChanged(adLoaded);
        if (adLoaded) {
            alertReporter.onDismissed();
        }

        // Buckets are half-open ranges in seconds: a stayTime of 3 falls in 3-5, and 20 or more in
        // 20+.
        String stay_time_range;
        if (stayTime < 1) {
            stay_time_range = "0-1";
        } else if (stayTime < 3) {
            stay_time_range = "1-3";
        } else if (stayTime < 5) {
            stay_time_range = "3-5";
        } else if (stayTime < 10) {
            stay_time_range = "5-10";
        } else if (stayTime < 20) {
            stay_time_range = "10-20";
        } else {
            stay_time_range = "20+";
        }
        EventLogger.logEvent("Message_View_StayTime", "time", stay_time_range,
                "AlertShowWhere", alertShowWhere);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // uptimeMillis leaves out deep sleep; the span becomes seconds, e.g. 2500 ms gives 2.5,
        // which the compound assignment to the long field truncates to 2, so each visible span
        // adds whole seconds only.
        long duration = SystemClock.uptimeMillis() - resumeTime;
        double second = 0.001 * duration;
        stayTime += second;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = SystemClock.uptimeMillis();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
