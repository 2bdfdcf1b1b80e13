/*
 * Receives a CallAlertData through its intent and asks the host's DefaultCallUi for the view that
 * shows it. The view then controls the activity's lifetime. The two talk over the
 * NotificationCenter bus: the observer is registered before the view exists and removed in
 * onDestroy. dismissedByView records whether the view asked to close, so the view is not told to
 * dismiss a second time.
 */
package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.bravoria.call.config.CallManager;
import com.bravoria.call.views.CallIdleAlertView;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import java.io.Serializable;

/**
 * Shows the call-finished alert (the host's view for the call data in the extra KEY_CALL_DATA),
 * also over the lock screen. It closes when the view posts FINISH_CALL_IDLE_ALERT_ACTIVITY.
 */
public class CallIdleAlertActivity extends Activity {
    /** Extra holding the CallAlertData. */
    public static final String EXTRA_CALL_DATA = "KEY_CALL_DATA";
    /** Posted on the bus by the alert view when it is done. */
    public static final String NOTIFICATION_FINISH = "FINISH_CALL_IDLE_ALERT_ACTIVITY";

    private CallIdleAlertView alertView;
    private boolean dismissedByView;

    /**
     * Runs when the view posts the finish notification; the flag is set before finish() so
     * onDestroy skips its own dismiss call.
     */
    private final NotificationObserver finishObserver = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle bundle) {
            dismissedByView = true;
            finish();
        }
    };

    /**
     * What the alert shows about the call that ended.
     */
    public static class CallAlertData implements Serializable {
        /** 1 outgoing, 2 missed, 3 incoming answered. */
        public int callType;
        /** The other party's number. */
        public String phoneNumber;
        /** The contact's name, or null when none was found. */
        public String contactName;
        /** Length of the call in the call log, in seconds. */
        public int lastCallDuration;
        /** Missed calls since the alert was last closed. */
        public int missedCallCount;
        /** This month's total call time, as text. */
        public String durationText;
        /** Length of the call as timed by the receiver, in milliseconds. */
        public long durationMillis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns the screen on and shows over the lock screen, so the alert is seen even if the
        // device locked during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        CallAlertData data = (CallAlertData) getIntent().getSerializableExtra(EXTRA_CALL_DATA);
        // Without call data there is nothing to show; returning here also means no observer is
        // added and alertView stays null, which both onBackPressed and onDestroy allow for.
        if (data == null) {
            finish();
            return;
        }
        NotificationCenter.addObserver(NOTIFICATION_FINISH, finishObserver);
        alertView = CallManager.getInstance().getConfig().getCallMenuUi().createAlertView(this, data);
        setContentView(alertView);
        // The view loads its ad here, once it is on screen.
        alertView.onShown();
    }

    @Override
    public void onBackPressed() {
        if (alertView != null) {
            // Back is handed to the view, which decides whether to close; the activity does not
            // finish here itself.
            alertView.dismiss(CallIdleAlertView.DismissReason.BACK);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.removeObserver(finishObserver);
        // Any destroy the view did not ask for still lets the view tidy up, with a reason telling
        // it why.
        if (alertView != null && !dismissedByView) {
            alertView.dismiss(CallIdleAlertView.DismissReason.ACTIVITY_DESTROY);
        }
        super.onDestroy();
    }
}
