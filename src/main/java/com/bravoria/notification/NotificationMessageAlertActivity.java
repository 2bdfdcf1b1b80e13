/*
 * Shows a full-screen alert for pending message notifications, one conversation group at a time,
 * and reports how it was used. onCreate copies the groups held by NotificationCenter and then
 * empties the center. It binds the first group through showCurrentMessage and preloads the second
 * into hidden preview views through showNextMessage. SMS groups (type 1) get their contact from a
 * background ContactLookupTask, while other groups build one from their own title and icon. The
 * next button advances currentIndex and runs animateToNext, which cross-fades to the preview and
 * then rebinds both cards. User exits go through finishAlert, and onDestroy cancels tracked
 * lookups and reports counts, ad state and time on screen.
 */
package com.bravoria.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.HomeKeyWatcher;
import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.contact.ContactInfo;
import com.bravoria.call.contact.ContactLookupTask;
import com.bravoria.util.ActivityLauncher;
import com.bravoria.util.AppChecker;
import com.bravoria.util.DisplayUtils;
import com.bravoria.util.ToastUtils;
import com.bravoria.views.AdFragment;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class NotificationMessageAlertActivity extends AppCompatActivity {
    private static final String logTag = NotificationMessageAlertActivity.class.getSimpleName();

    /**
     * Hooks read from CallManager's config at the start of onCreate, before any view binding calls
     * into them.
     */
    private AlertConfig alertConfig;
    private AlertActions actions;
    private PermissionHandler permissionHandler;
    /**
     * Used only by finishAlert, to drop any queued callbacks before finishing.
     */
    private Handler handler = new Handler();
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Index into messages of the group on screen; only the next button advances it, and only while
     * currentIndex + 1 < messages.size().
     */
    private int currentIndex = 0;
    /**
     * Filled once in onCreate from NotificationCenter and read by every bind, count and
     * next-button step afterwards.
     */
    private ArrayList<NotificationGroup> messages;
    private NotificationGroup currentMessage = null;
    private TextView nextIcon, replyIcon;
    private RecyclerView recyclerView;
    /**
     * Contact lookups still running; each one removes itself when it completes, and onDestroy
     * cancels whatever is left.
     */
    private List<AsyncTask> pendingTasks = new ArrayList<>();
    /**
     * True when the previous instance stored a create time later than its destroy time, meaning it
     * never reached the end of onDestroy.
     */
    private boolean recreated;
    /**
     * Either "OnLockScreen" or "NotOnLockScreen", attached to the stay-time and count reports.
     */
    private String showWhere;

    /**
     * SystemClock.uptimeMillis() at the latest onResume, subtracted in onPause to measure the
     * visit.
     */
    private long resumeTime;
    /**
     * Whole seconds on screen, summed over every resume/pause pair and bucketed in onDestroy.
     */
    private long stayTime;

    /**
     * Display options supplied by the host. The icon, guide and ad placement must be given; reply,
     * next, direct-open and ads default to off, and SMS defaults to allowed.
     */
    public abstract static class AlertConfig {
        public abstract boolean isGuideEnabled();

        public abstract int getAppIconRes();

        public boolean isReplyEnabled() {
            return false;
        }

        public boolean isNextEnabled() {
            return false;
        }

        public boolean isDirectOpen() {
            return false;
        }

        public boolean isAdEnabled() {
            return false;
        }

        public boolean isSmsAllowed() {
            return true;
        }

        public abstract String getAdPlacement();
    }

    /**
     * Passed to AlertActions.reportAction to say why the alert closed; READ_CONTACT_ERROR is also
     * used when there is no group to show.
     */
    public enum CloseReason {
        BACK, HOME, RECENTS, CLOSE, OPEN_APP, REPLY, CLICK_AD, READ_CONTACT_ERROR, ACTIVITY_DESTROY
    }

    /**
     * Reporting and ad callbacks supplied by the host. The count and lifecycle reports do nothing
     * by default, the click and guide reports log fixed analytics events, and the ad hooks must be
     * implemented.
     */
    public static abstract class AlertActions {
        /**
         * messageCounts is the seven-slot array built by countMessages.
         */
        public void reportCounts(int[] messageCounts) {

        }

        public void reportCountsAndWhere(int[] messageCounts, String where) {

        }

        public void reportCreate(int[] messageCounts, boolean onLockScreen, boolean recreated) {

        }

        public void reportAction(CloseReason closeReason) {

        }

        public void reportReply(String type) {
            EventLogger.logEvent("Message_View_Reply_Clicked");
        }

        public void reportOpenApp() {
            EventLogger.logEvent("Message_View_OpenApp_Clicked");
        }

        public void reportClose() {
            EventLogger.logEvent("Message_View_Close_Clicked");
        }

        /**
         * order is the guide show count after its increment, so the first display reports 1.
         */
        public void reportGuideShown(int order) {
            EventLogger.logEvent("AD_SMS_Assistant_NotificationAccess_Guide_Shown", "order", "" + order);
        }

        public void reportGuideOk() {
            EventLogger.logEvent("AD_SMS_Assistant_NotificationAccess_Guide_OK_Btn_Clicked");
        }

        public abstract void reportAdShown(boolean isAdShow);

        public abstract void onAdEnd();

        public abstract void onAdClosed();

        public abstract void onAdClicked();
    }

    /**
     * Called when the user taps the guide's enable button, just before the alert finishes; does
     * nothing by default.
     */
    public static abstract class PermissionHandler {
        public void onEnablePermission() {
        }
    }

    /**
     * Builds an ObjectAnimator on view from the given holders without starting it; callers set
     * duration, delay and interpolator, and here an AnimatorSet starts them together.
     */
    public static ObjectAnimator createAnimator(View view, PropertyValuesHolder... values) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(view);
        animator.setValues(values);
        return animator;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertConfig = CallManager.getInstance().getConfig().getMessageAlertConfig();
        actions = CallManager.getInstance().getConfig().getMessageAlertListener();
        permissionHandler = CallManager.getInstance().getConfig().getMessageAlertAdListener();

        // Counts alerts shown while the app is in the background. shouldShowGuide needs this count
        // to be 1 more than a multiple of 5, so the increment has to come before the first group
        // is bound.
        if (!AppChecker.isAppForeground(HSApplication.getAppContext())) {
            int showCount = Preferences.getDefault().getInt("ACB_PHONE_ALERT_SHOW_COUNT_WHEN_TURNING_SCREEN_ON", 0);
            Preferences.getDefault().putInt("ACB_PHONE_ALERT_SHOW_COUNT_WHEN_TURNING_SCREEN_ON", showCount + 1);
        }

        setContentView(R.layout.acb_phone_notification_message_assistant_alert);

        // A zero resource id means the host gave no icon, so the view is hidden instead of left
        // empty.
        ImageView customizeAppName = (ImageView) findViewById(R.id.customize_app_name);
        int appIconRes = alertConfig.getAppIconRes();
        if (appIconRes != 0) {
            customizeAppName.setImageResource(appIconRes);
        } else {
            customizeAppName.setVisibility(View.GONE);
        }

        // The translucent status and navigation flags exist from API 19, and they let the layout
        // draw behind the system bars.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        messages = new ArrayList<>();
        // The list is copied before the center is cleared, so this alert keeps the groups it was
        // started with.
        messages.addAll(NotificationCenter.getInstance().getGroups());
        NotificationCenter.getInstance().clear();

        // Binds messages[0], or finishes if the list is empty, then preloads messages[1] into the
        // preview views for the first next animation.
        showCurrentMessage();
        showNextMessage();

        // showAd consults shouldShowGuide, so no ad is requested when the guide would be shown.
        showAd();

        homeKeyWatcher = new HomeKeyWatcher(getApplicationContext());
        // Home and recents close the alert like any other exit, each reported with its own reason.
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                finishAlert(CloseReason.HOME);
            }

            @Override
            public void onRecentAppsPressed() {
                finishAlert(CloseReason.RECENTS);
            }
        });
        homeKeyWatcher.register();

        // The extra defaults to true, so a caller that omits it is reported as on the lock screen.
        boolean showOnLockScreen = getIntent().getBooleanExtra("ACB_PHONE_MESSAGE_CENTER_SHOW_ON_LOCK", true);
        showWhere = showOnLockScreen ? "OnLockScreen" : "NotOnLockScreen";
        // A separate preferences file holds the create and destroy times of the last instance. For
        // example, a stored create time of 100 with a destroy time of 50 means that instance never
        // finished onDestroy, so this one is marked recreated.
        Preferences processPref = Preferences.getInstance(this, "ACB_PHONE_MESSAGE_ALERT_ACTIVITY_FILE_NAME");
        long instanceCreateTime = processPref.getLong("ACB_PHONE_APP_ALERT_PRE_INSTANCE_CREATE_TIME", 0L);
        long instanceDestroyTime = processPref.getLong("ACB_PHONE_APP_ALERT_PRE_INSTANCE_DESTROY_TIME", 0L);
        if (instanceCreateTime > instanceDestroyTime) {
            recreated = true;
        }
        // Written after the comparison, so this instance's own time cannot affect it.
        processPref.putLong("ACB_PHONE_APP_ALERT_PRE_INSTANCE_CREATE_TIME", System.currentTimeMillis());
        int[] messageCounts = countMessages();
        actions.reportCounts(messageCounts);
        actions.reportCreate(messageCounts, showOnLockScreen, recreated);
    }

    @Override
    protected void onDestroy() {
        // finishAlert also releases the watcher; this covers a destroy that did not go through
        // finishAlert.
        if (null != homeKeyWatcher) {
            homeKeyWatcher.release();
        }
        // Cancelling keeps a lookup that finishes late from binding into this destroyed activity
        // through onPostExecute.
        for (AsyncTask task : pendingTasks) {
            task.cancel(true);
        }

        actions.reportAction(CloseReason.ACTIVITY_DESTROY);
        // adShown is set by the ad fragment's onAdShown callback, and the ad end hook and
        // count-with-place report are sent only when an ad actually appeared.
        actions.reportAdShown(adShown);
        if (adShown) {
            actions.onAdEnd();
            actions.reportCountsAndWhere(countMessages(), showWhere);
        }

        String stayTimeInterval;
        // stayTime is in whole seconds and each bucket includes its lower bound, so 3 goes to
        // "3-5" and 20 goes to "20+".
        if (stayTime < 1) {
            stayTimeInterval = "0-1";
        } else if (stayTime < 3) {
            stayTimeInterval = "1-3";
        } else if (stayTime < 5) {
            stayTimeInterval = "3-5";
        } else if (stayTime < 10) {
            stayTimeInterval = "5-10";
        } else if (stayTime < 20) {
            stayTimeInterval = "10-20";
        } else {
            stayTimeInterval = "20+";
        }
        EventLogger.logEvent("Message_View_StayTime", "time", stayTimeInterval, "AlertShowWhere", showWhere);

        super.onDestroy();
        // The destroy time is written last, so a kill before this point leaves create later than
        // destroy and the next instance reports recreated.
        Preferences.getInstance(this, "ACB_PHONE_MESSAGE_ALERT_ACTIVITY_FILE_NAME").putLong("ACB_PHONE_APP_ALERT_PRE_INSTANCE_DESTROY_TIME", System.currentTimeMillis());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAlert(CloseReason.BACK);
    }

    /**
     * Shared exit for user actions: it reports the reason, stops listening for home and recents,
     * drops queued handler work and finishes.
     */
    private void finishAlert(CloseReason closeReason) {
        actions.reportAction(closeReason);
        if (null != homeKeyWatcher) {
            homeKeyWatcher.release();
        }

        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Binds messages[currentIndex] into the main views. An empty list closes the alert at once;
     * SMS groups bind when their lookup completes, and other groups bind right away.
     */
    private void showCurrentMessage() {
        if (null == messages || messages.size() <= 0) {
            Logger.error("Alert", "no message show.");
            finishAlert(CloseReason.READ_CONTACT_ERROR);
            return;
        }

        currentMessage = messages.get(currentIndex);
        try {
            // type 1 is SMS, looked up in the contacts
            if (currentMessage.type != 1) {
                showMessage(createContact((WhatsappNotificationGroup) currentMessage), currentMessage);
            } else {
                loadContact(currentMessage.title);
            }
        } catch (IllegalArgumentException e) {
            // A contact that cannot be read closes the whole alert rather than skipping to another
            // group.
            Logger.warn("Alert", "get contact issue.");
            finishAlert(CloseReason.READ_CONTACT_ERROR);
        }
    }

    /**
     * Runs the lookup off the main thread and binds in onPostExecute on the main thread; the task
     * is tracked so onDestroy can cancel it.
     */
    private void loadContact(String number) {
        AsyncTask task = new ContactLookupTask() {
            @Override
            protected void onPostExecute(ContactInfo contact) {
                pendingTasks.remove(this);

                // Binds against currentMessage as it is when the lookup ends, not as it was when
                // the lookup started.
                showMessage(contact, currentMessage);
            }

            @Override
            protected void onCancelled() {
                pendingTasks.remove(this);
            }
        }.execute(number);
        pendingTasks.add(task);
    }

    /**
     * Fills the main card for group: entry list, contact name, optional guide, portrait, and the
     * close, open, reply and next buttons. It runs again at each next step, and setOnClickListener
     * replaces the earlier listeners instead of adding to them.
     */
    private void showMessage(ContactInfo contact, final NotificationGroup group) {
        // The list and its layout manager are created once and reused; only the adapter changes
        // from group to group.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            // Stacking from the end and then scrolling to the last position keeps the newest entry
            // in view; for example, 5 entries scroll to position 4.
            linearLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        NotificationAdapter adapter = new NotificationAdapter(group.entries);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(group.entries.size() - 1);

        TextView contactTextView = (TextView) findViewById(R.id.phone_number);
        ViewGroup smsGuide = (ViewGroup) findViewById(R.id.sms_guide);

        // Falls back to the group title, which is the looked-up number for SMS, when there is no
        // contact or the contact has no name.
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            contactTextView.setText(contact.getName());
        } else {
            contactTextView.setText(group.title);
        }

        if (shouldShowGuide()) {
            smsGuide.setVisibility(View.VISIBLE);
            TextView smsGuidealertDescription = (TextView) findViewById(R.id.acb_phone_sms_guide_alert_description);
            // Swaps a fixed product name inside the guide string for this app's own name.
            String text = getResources().getString(R.string.acb_message_guide_content).replace("Air Launcher", getResources().getString(R.string.app_name));
            smsGuidealertDescription.setText(text);
            // The pre-increment stores and reports the new count, so the first display saves 1.
            // shouldShowGuide allows counts 0 to 3 beforehand, which gives at most four displays.
            int count = Preferences.getDefault().getInt("ACB_PHONE_MESSAGE_CENTER_GUIDE_SHOW_COUNT", 0);
            Preferences.getDefault().putInt("ACB_PHONE_MESSAGE_CENTER_GUIDE_SHOW_COUNT", ++count);
            Button enablePermissionButton = (Button) findViewById(R.id.enable_permission_button);
            enablePermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionHandler.onEnablePermission();
                    actions.reportGuideOk();
                    // Finishes directly, without sending a close reason.
                    finish();
                }
            });
            actions.reportGuideShown(count);
        }

        final ImageView portrait = (ImageView) findViewById(R.id.portrait);
        ImageView portraitIcon = (ImageView) findViewById(R.id.message_src_icon);
        // The small source badge starts hidden and appears only when an avatar bitmap fills the
        // main portrait.
        portraitIcon.setVisibility(View.GONE);
        // With a null contact the portrait keeps whatever it showed before.
        if (contact != null) {
            // types: 1 SMS, 2 WhatsApp, 3 Facebook Messenger
            if (group.type == 1) {
                portrait.setImageResource(R.drawable.acb_phone_sms_default_portrait);
            } else if (group.type == 2) {
                if (contact.getAvatar() != null) {
                    portrait.setImageBitmap(contact.getAvatar());
                    portraitIcon.setImageResource(R.drawable.acb_phone_whatsapp_default_portrait);
                    portraitIcon.setVisibility(View.VISIBLE);
                } else {
                    portrait.setImageResource(R.drawable.acb_phone_whatsapp_default_portrait);
                }
            } else if (group.type == 3) {
                if (contact.getAvatar() != null) {
                    portrait.setImageBitmap(contact.getAvatar());
                    portraitIcon.setImageResource(R.drawable.acb_phone_facebook_messenger_icon);
                    portraitIcon.setVisibility(View.VISIBLE);
                } else {
                    portrait.setImageResource(R.drawable.acb_phone_facebook_messenger_icon);
                }
            }
        }

        ImageView closeView = (ImageView) findViewById(R.id.alert_close_btn);
        // Close sends the CLOSE reason through finishAlert and then logs the close click.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAlert(CloseReason.CLOSE);
                actions.reportClose();
            }
        });

        boolean smsAllowed = alertConfig.isSmsAllowed();
        final ImageView jumpToDefaultSMSApp = (ImageView) findViewById(R.id.jump_to_default);
        // The open-in-app button is only made visible here when SMS is allowed; otherwise it keeps
        // the visibility set by the layout.
        if (smsAllowed) {
            jumpToDefaultSMSApp.setVisibility(View.VISIBLE);
            jumpToDefaultSMSApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApp(group);
                    actions.reportOpenApp();

                }
            });
        }

        // Looked up before setupActions because that method wires these fields.
        replyIcon = (TextView) findViewById(R.id.reply_icon);
        nextIcon = (TextView) findViewById(R.id.next_icon);
        setupActions(group);
    }

    /**
     * Fills the hidden preview card (the _animbg views) with a group for animateToNext to fade in.
     * It follows showMessage's name rule, but a null contact returns before the portrait is
     * touched, and every type other than 1 uses the WhatsApp portrait.
     */
    private void bindAnimBackground(ContactInfo contact, NotificationGroup group) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_animbg);
        // A new layout manager and adapter are set on every call, unlike the main list, which
        // keeps its manager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        NotificationAdapter adapter = new NotificationAdapter(group.entries);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(group.entries.size() - 1);

        TextView contactTextView = (TextView) findViewById(R.id.phone_number_animbg);
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            contactTextView.setText(contact.getName());
        } else {
            contactTextView.setText(group.title);
        }

        final ImageView portrait = (ImageView) findViewById(R.id.portrait_animbg);
        ImageView portraitIcon = (ImageView) findViewById(R.id.portrait_icon_animbg);

        if (contact == null) {
            return;
        }

        if (group.type == 1) {
            portrait.setImageResource(R.drawable.acb_phone_sms_default_portrait);
            portraitIcon.setImageBitmap(null);
            portraitIcon.setVisibility(View.GONE);
        } else {
            if (contact.getAvatar() != null) {
                portrait.setImageBitmap(contact.getAvatar());
                portraitIcon.setImageResource(R.drawable.acb_phone_whatsapp_default_portrait);
                portraitIcon.setVisibility(View.VISIBLE);
            } else {
                portrait.setImageResource(R.drawable.acb_phone_whatsapp_default_portrait);
                portraitIcon.setImageBitmap(null);
                portraitIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Wires reply and next for group; it reads currentIndex and messages, so both must already
     * describe the group on screen.
     */
    private void setupActions(final NotificationGroup group) {
        // Pan mode moves the window instead of resizing it if a soft keyboard covers the card.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        replyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SMS replies open the messaging app for the number held in the title; other types
                // open their source app through openApp.
                if (group.type == 1) {
                    openSmsApp(group.title);
                } else {
                    openApp(group);
                }
                actions.reportReply("Reply");
            }
        });

        // With a single group the next button is hidden, and reply takes a 12dp right margin in
        // its place.
        if (messages.size() <= 1) {
            nextIcon.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) replyIcon.getLayoutParams()).setMargins(0, 0, DisplayUtils.dpToPx(12), 0);
        } else {
            // Label is the next text plus a position string, e.g. index 1 of 3 formats the numbers
            // 2 and 3.
            nextIcon.setText(getString(R.string.acb_message_next) + String.format(getString(R.string.acb_message_next_num), currentIndex + 1, messages.size()));
            nextIcon.setBackgroundResource(R.drawable.acb_selector_rect_btn);

            // On the last group the button is greyed with a half-transparent colour and loses its
            // background, but it stays clickable so a tap can show the no-next toast.
            if (currentIndex + 1 == messages.size()) {
                nextIcon.setTextColor(0x7F7F7F7F);
                nextIcon.setBackgroundDrawable(null);
            }

            nextIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With 3 groups, taps at index 0 and 1 advance to 1 and 2, and a tap at 2
                    // shows the toast. currentIndex is raised before animateToNext so the rebind
                    // inside it picks up the new group.
                    if (currentIndex + 1 < messages.size()) {
                        currentIndex++;
                        animateToNext();
                    } else {
                        ToastUtils.showToast(R.string.acb_message_no_next);
                        nextIcon.setTextColor(0x7F7F7F7F);
                        nextIcon.setBackgroundDrawable(null);
                    }
                    // Both outcomes report the tap as "Next".
                    actions.reportReply("Next");
                }
            });
        }

    }

    /**
     * A cross-fade of 440ms in total. The main card slides 40dp left and fades out over 240ms,
     * while the preview card, after a 200ms delay, slides in from 25dp right and fades in over
     * 240ms.
     */
    private void animateToNext() {
        final View contentLayout = findViewById(R.id.contact_layout);
        ObjectAnimator contentLayoutAnim = createAnimator(contentLayout, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -DisplayUtils.dpToPx(40)));
        contentLayoutAnim.setDuration(240);
        contentLayoutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator alphaTextLayoutAnim = createAnimator(contentLayout, PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f));
        alphaTextLayoutAnim.setDuration(240);
        ObjectAnimator alphaListAnim = createAnimator(recyclerView, PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f));
        alphaListAnim.setDuration(240);
        // When the main list reaches full transparency at 240ms, the main views are rebound to the
        // new currentIndex while they are hidden.
        alphaListAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Logger.info("whatsapp", "content onAnimationEnd");
                showCurrentMessage();
            }
        });

        final View contentLayoutAnimBg = findViewById(R.id.contact_layout_animbg);
        // Both preview views are made visible at alpha 0 first, so their fade-in starts from
        // nothing instead of flashing.
        contentLayoutAnimBg.setVisibility(View.VISIBLE);
        contentLayoutAnimBg.setAlpha(0f);
        ObjectAnimator contentLayoutAnimBgAnim = createAnimator(contentLayoutAnimBg, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, DisplayUtils.dpToPx(25), 0));
        contentLayoutAnimBgAnim.setStartDelay(200);
        contentLayoutAnimBgAnim.setDuration(240);
        contentLayoutAnimBgAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator alphaTextLayoutAnimBgAnim = createAnimator(contentLayoutAnimBg, PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f));
        alphaTextLayoutAnimBgAnim.setStartDelay(200);
        alphaTextLayoutAnimBgAnim.setDuration(240);

        View listAnimBg = findViewById(R.id.recycler_view_animbg);
        listAnimBg.setVisibility(View.VISIBLE);
        listAnimBg.setAlpha(0f);
        ObjectAnimator alphaListAnimBgAnim = createAnimator(listAnimBg, PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1));
        alphaListAnimBgAnim.setStartDelay(200);
        alphaListAnimBgAnim.setDuration(240);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(contentLayoutAnim, alphaTextLayoutAnim, alphaListAnim, contentLayoutAnimBgAnim, alphaTextLayoutAnimBgAnim, alphaListAnimBgAnim);
        // At 440ms the following group is preloaded into the preview views, then resetViews
        // restores the main card, which by then holds the new group, and hides the preview.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Logger.debug("whatsapp", "onAnimationEnd");
                showNextMessage();
                resetViews();
            }
        });
        animatorSet.start();
    }

    /**
     * Returns the views to the state animateToNext expects at its start: the main card opaque at x
     * 0, and the preview hidden, transparent and shifted 25dp right.
     */
    private void resetViews(){
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAlpha(1.0f);

        View contantLayout = findViewById(R.id.contact_layout);
        contantLayout.setVisibility(View.VISIBLE);
        contantLayout.setAlpha(1);
        contantLayout.setTranslationX(0);

        RecyclerView listAnimbg = (RecyclerView) findViewById(R.id.recycler_view_animbg);
        listAnimbg.setAlpha(0.0f);
        listAnimbg.setVisibility(View.GONE);

        View contentLayoutAnimBg = findViewById(R.id.contact_layout_animbg);
        contentLayoutAnimBg.setTranslationX(DisplayUtils.dpToPx(25));
        contentLayoutAnimBg.setAlpha(0);
        contentLayoutAnimBg.setVisibility(View.GONE);
    }

    /**
     * Preloads messages[currentIndex + 1] into the preview views and does nothing when the current
     * group is the last. Type 2 binds at once; any other type first looks up a contact from the
     * title.
     */
    private void showNextMessage() {
        if (null == messages || messages.size() <= currentIndex + 1) {
            Logger.info("Alert", "no message show.");
            return;
        }
        NotificationGroup nextGroup = messages.get(currentIndex + 1);
        try {
            if (nextGroup.type == 2) {
                bindAnimBackground(createContact((WhatsappNotificationGroup) nextGroup), nextGroup);
            } else {
                final NotificationGroup previewGroup = nextGroup;
                // The looked-up contact goes into the preview (_animbg) views, with the next group.
                pendingTasks.add(new ContactLookupTask() {
                    @Override
                    protected void onPostExecute(ContactInfo contact) {
                        pendingTasks.remove(this);
                        bindAnimBackground(contact, previewGroup);
                    }
                }.execute(nextGroup.title));
            }
        } catch (IllegalArgumentException e) {
            // A contact that cannot be read closes the alert, as it does in showCurrentMessage.
            Logger.error("Alert", "get contact issue.");
            finishAlert(CloseReason.READ_CONTACT_ERROR);
        }
    }

    /**
     * Builds a contact from the group's own title and icon instead of querying the contacts.
     */
    private ContactInfo createContact(WhatsappNotificationGroup whatsappMessage) {
        ContactInfo contactInfo = new ContactInfo(whatsappMessage.title, null, null);
        contactInfo.setAvatar(whatsappMessage.icon);
        return contactInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fade transition is set on both pause and resume, so leaving and returning both
        // cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Adds the seconds since onResume. The compound assignment truncates to a long on each
        // pause, so a 2700ms visit adds 2.
        stayTime += 0.001 * (SystemClock.uptimeMillis() - resumeTime);
    }

    /**
     * Shows the guide only when all of these hold: the screen is unlocked, the config enables the
     * guide, the API is at least 18, and the app is in the background. The background alert count
     * must also be 1, 6, 11 and so on, and fewer than 4 guides must have been shown.
     */
    private boolean shouldShowGuide() {
        return !CallManager.getInstance().getConfig().getScreenState().isLocked()
                && CallManager.getInstance().getConfig().getMessageAlertConfig().isGuideEnabled()
                && Build.VERSION.SDK_INT >= 18
                && !AppChecker.isAppForeground(HSApplication.getAppContext())
                && (Preferences.getDefault().getInt("ACB_PHONE_ALERT_SHOW_COUNT_WHEN_TURNING_SCREEN_ON", 0) % 5) == 1
                && Preferences.getDefault().getInt("ACB_PHONE_MESSAGE_CENTER_GUIDE_SHOW_COUNT", 0) < 4;
    }

    /**
     * For a WhatsappNotificationGroup, tries each entry's content intent in order and stops at the
     * first that sends. If none sends and the type is 2, it launches the com.whatsapp package by
     * name. Other groups only close, and every path closes with OPEN_APP.
     */
    private void openApp(final NotificationGroup group) {
        if (group instanceof WhatsappNotificationGroup) {
            List<NotificationData> entries = group.entries;

            if (!entries.isEmpty()) {
                boolean finished = false;
                for (NotificationData entry : entries) {
                    if (sendContentIntent((NotificationInfo) entry)) {
                        finished = true;
                        break;
                    }
                }

                if (!finished && group.type == 2) {
                    ActivityLauncher.launchApp("com.whatsapp");
                }
            }
        }

        finishAlert(CloseReason.OPEN_APP);
    }

    /**
     * Returns true only when the pending intent was sent. A missing notification or intent, or any
     * of the three caught exceptions, returns false so openApp moves on to the next entry.
     */
    private boolean sendContentIntent(NotificationInfo entry) {
        if (entry.notification != null && entry.notification.contentIntent != null) {
            try {
                entry.notification.contentIntent.send();
                Logger.log("startNotificationApp pendingIntent send success");
                return true;
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void openSmsApp(String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to number.
        intent.setData(Uri.parse("smsto:" + number));
        startActivity(intent);
        finishAlert(CloseReason.OPEN_APP);
    }

    /**
     * Set by the ad fragment once an ad is displayed; read only in onDestroy.
     */
    private boolean adShown;

    /**
     * Adds the ad fragment in every case. Its ACB_PHONE_MESSAGE_AD_SHOW argument tells it whether
     * to show an ad, which is true only when ads are enabled and the guide would not be shown.
     */
    private void showAd() {
        AdFragment fragment = new AdFragment();
        fragment.setListener(new AdFragment.AdFragmentListener() {
            @Override
            public void onAdClicked() {
                // An ad click reports to the host and then closes the alert with CLICK_AD.
                actions.onAdClicked();
                finishAlert(CloseReason.CLICK_AD);
            }

            @Override
            public void onAdShown() {
                adShown = true;
            }

            @Override
            public void onAdAttached() {
                // The container is made visible only once the fragment attaches.
                findViewById(R.id.ad_fragment).setVisibility(View.VISIBLE);
            }
        });
        Bundle arguments = new Bundle();
        arguments.putString("ad_placement", alertConfig.getAdPlacement());
        boolean showAd = CallManager.getInstance().getConfig().getMessageAlertConfig().isAdEnabled() && !shouldShowGuide();
        arguments.putBoolean("ACB_PHONE_MESSAGE_AD_SHOW", showAd);
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction().add(R.id.ad_fragment, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the visit that onPause measures.
        resumeTime = SystemClock.uptimeMillis();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Slots: 0 SMS entries, 1 WhatsApp entries, 2 SMS groups, 3 WhatsApp groups, 4 SMS plus
     * WhatsApp entries, 5 SMS plus WhatsApp groups, 6 Facebook entries. Groups of any type other
     * than 1 to 3 are ignored, and a null or empty list gives all zeros.
     */
    private int[] countMessages() {
        int smsCount = 0;
        int smsGroupedCount = 0;
        int whatsappCount = 0;
        int whatsappGroupedCount = 0;
        int facebookCount = 0;
        int facebookGroupedCount = 0;
        if (null != messages && messages.size() > 0) {
            for (NotificationGroup message : messages) {
                if (message.type == 1) {
                    smsCount += message.entries.size();
                    smsGroupedCount++;
                } else if (message.type == 2) {
                    whatsappCount += message.entries.size();
                    whatsappGroupedCount++;
                } else if (message.type == 3) {
                    facebookCount += message.entries.size();
                    facebookGroupedCount++;
                }
            }
        }
        int[] counts = new int[7];
        counts[0] = smsCount;
        counts[1] = whatsappCount;
        counts[2] = smsGroupedCount;
        counts[3] = whatsappGroupedCount;
        counts[4] = smsCount + whatsappCount;
        counts[5] = smsGroupedCount + whatsappGroupedCount;
        counts[6] = facebookCount;
        // counts are capped at 9
        for (int i = 0; i < counts.length; i++) {
            // For example, two SMS groups with 6 and 5 entries give counts[0] = 11, which is
            // stored as 9, while counts[2] stays 2.
            if (counts[i] > 9) {
                counts[i] = 9;
            }
        }
        return counts;
    }
}
