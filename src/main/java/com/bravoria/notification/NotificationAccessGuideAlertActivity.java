/*
 * Shows a notification-access prompt whose icon, title and text come from the CallManager config.
 * OK tells the listener, hands the return activity, this activity and the handler to the
 * permission observer, then finishes. Close tells the listener and finishes. start() passes the
 * return activity's class name in the extra, and getReturnActivity() turns it back into a class.
 */
package com.bravoria.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;
import com.bravoria.util.NotificationPermissionObserver;
import com.tormerio.app.framework.HSApplication;

/**
 * Asks the user for notification access: OK opens the access settings with the guide over them,
 * and once access is granted the activity named in the extra is opened again.
 */
public class NotificationAccessGuideAlertActivity extends Activity {
    /** Extra: class name of the activity to open once access is granted. */
    public static final String EXTRA_RETURN_ACTIVITY = "access_guide_return_activity";

    private AccessGuideListener listener;
    /**
     * Created with the activity, so it posts to the thread that builds the activity, the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * What the guide shows; each member has a stock value.
     */
    public static class AccessGuideConfig {
        /** The icon shown in the guide: the app's icon. */
        public int getIconResId() {
            return HSApplication.getAppContext().getApplicationInfo().icon;
        }

        /** The name shown in the guide: the app's label. */
        public String getAppName() {
            Context context = HSApplication.getAppContext();
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /** Whether the overlay guide plays its animation. */
        public boolean shouldAnimate() {
            return true;
        }

        /** Whether the overlay guide sits at the bottom (else in the middle). */
        public boolean isBottomTip() {
            return true;
        }
    }

    /**
     * Told what the user does with the guide; does nothing unless overridden.
     */
    public static class AccessGuideListener {
        /** The guide was shown. */
        public void onGuideShown() {
        }

        /** OK was pressed and the settings opened. */
        public void onOkClicked() {
        }

        /** The guide was closed without OK. */
        public void onGuideClosed() {
        }
    }

    /**
     * Opens the guide; returnTo is opened again once access is granted.
     */
    public static void start(Context context, Class returnTo) {
        Intent intent = new Intent(context, NotificationAccessGuideAlertActivity.class);
        // returnTo must not be null, since its name is read here.
        intent.putExtra(EXTRA_RETURN_ACTIVITY, returnTo.getName());
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessGuideConfig config = CallManager.getInstance().getConfig().getAccessGuideConfig();
        // The config and listener are read once per creation; the listener is called without a
        // null check.
        listener = CallManager.getInstance().getConfig().getAccessGuideListener();
        setContentView(R.layout.acb_phone_notification_access_guide_alert);
        ((ImageView) findViewById(R.id.access_guide_icon)).setImageResource(config.getIconResId());
        ((TextView) findViewById(R.id.access_guide_title)).setText(config.getAppName());
        ((TextView) findViewById(R.id.access_guide_description)).setText(getString(R.string.acb_message_guide_content).replace("Air Launcher", config.getAppName()));
        findViewById(R.id.access_guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkClicked();
                // The observer is registered before finish(), while this activity is still the one
                // passed to it. The false matches the reEnable flag of a first request.
                NotificationPermissionObserver.registerPermissionObserver(getReturnActivity(),
                        NotificationAccessGuideAlertActivity.this, false, handler, "AccessGuideAlert");
                finish();
            }
        });
        findViewById(R.id.access_guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGuideClosed();
                finish();
            }
        });
        listener.onGuideShown();
    }

    /**
     * The activity named in the extra; this guide's own class when none is named or found.
     */
    private Class getReturnActivity() {
        String name = getIntent().getStringExtra(EXTRA_RETURN_ACTIVITY);
        try {
            // Without the extra, or when the named class cannot be loaded, this guide's own class
            // is returned.
            return name != null ? Class.forName(name) : getClass();
        } catch (ClassNotFoundException e) {
            return getClass();
        }
    }
}
