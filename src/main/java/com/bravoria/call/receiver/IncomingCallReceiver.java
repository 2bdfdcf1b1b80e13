/*
 * Turns raw call-state broadcasts into a small state machine kept in static fields: the last
 * state, the incoming flag, the remembered number and the answer time. Because these are static,
 * they persist across broadcasts and receiver instances. onReceive maps each broadcast to a
 * TelephonyManager state, drops repeats and calls onStateChanged. onStateChanged tells the host's
 * listeners, shows or removes InCallWindow and, back at idle, classifies the call and hands it to
 * CallAlertInfoTask. lastState is updated only after onStateChanged returns, so that method can
 * compare the new state with the previous one.
 */
package com.bravoria.call.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.config.CallConfig;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.contact.CallAlertInfoTask;
import com.bravoria.call.service.InCallWindow;
import com.bravoria.call.themes.Theme;

/**
 * Follows the phone's call state (PHONE_STATE and NEW_OUTGOING_CALL broadcasts): tells the host's
 * call-state listener, puts the themed in-call window up while a call rings, and after the call
 * starts the call-finished alert.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    /** Call type of the alert: an outgoing call. */
    public static final int CALL_TYPE_OUTGOING = 1;
    /** Call type of the alert: an incoming call not answered. */
    public static final int CALL_TYPE_MISSED = 2;
    /** Call type of the alert: an incoming call answered. */
    public static final int CALL_TYPE_INCOMING = 3;

    /**
     * Starts at idle, so an idle broadcast before any call is dropped as a repeat.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean incoming;
    private static String number;
    private static long answeredAt;

    /**
     * Asked first about each ringing call.
     */
    public interface IncomingCallListener {
        /** Returns true when the host takes the call itself, so no in-call window is shown. */
        boolean onIncomingCall(String phoneNumber, int ringMode);
    }

    /**
     * Told how a call goes.
     */
    public interface CallStateListener {
        /** A call started ringing. */
        void onCallStarted(String phoneNumber);

        /** The call state (a TelephonyManager.CALL_STATE_* value) changed. */
        void onCallStateChanged(int ringMode, String phoneNumber);

        /** The ringing call was answered. */
        void onCallAnswered(String phoneNumber);

        /** The call is over. */
        void onCallEnded(String phoneNumber);

        /** The in-call window shows the theme of that name. */
        void onScreenFlashShown(String themeName);
    }

    /**
     * Registers the one receiver of the process.
     */
    public static class CallReceiverRegistrar {
        /**
         * Set once by register and never cleared here, so at most one receiver is registered.
         */
        private static IncomingCallReceiver receiver;

        /**
         * Registers the receiver for call-state broadcasts; later calls keep the first one.
         */
        public static synchronized void register(Context context) {
            if (receiver != null) {
                return;
            }
            receiver = new IncomingCallReceiver();
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            // Registered on the application context, so it is not tied to the component that
            // called register.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An outgoing call announces its number here before any state change, so the number and
        // direction are stored and no state is processed for this broadcast.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            incoming = false;
            return;
        }
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Only a non-empty number overwrites the stored one, so a broadcast without a number keeps
        // the outgoing call's number or the one from an earlier broadcast.
        if (!TextUtils.isEmpty(incomingNumber)) {
            number = incomingNumber;
        }
        String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Anything other than RINGING or OFFHOOK, including a missing state extra, is treated as
        // idle.
        int state = TelephonyManager.EXTRA_STATE_RINGING.equals(stateName) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE;
        // The system may send the same state twice (with and without the number).
        if (state == lastState || CallManager.getInstance().getConfig().isFeatureDisabled()) {
            return;
        }
        // While the feature is disabled, lastState is not updated either, so states are compared
        // with the last one seen while it was enabled.
        onStateChanged(context, state);
        // Updated after the handling, so onStateChanged still reads the previous state.
        lastState = state;
    }

    /**
     * Acts on a new call state, lastState still holding the one before.
     */
    private void onStateChanged(Context context, int state) {
        CallConfig config = CallManager.getInstance().getConfig();
        CallStateListener listener = config.getCallStateListener();
        listener.onCallStateChanged(state, number);
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            // Only RINGING sets the flag; an outgoing call goes from idle straight to OFFHOOK, so
            // it keeps the false from the outgoing broadcast.
            incoming = true;
            listener.onCallStarted(number);
            int ringMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // The host's listener can claim the call and so veto the window; the config's
            // screen-flash feature and the user's preference must also both be on.
            if (!config.getIncomingCallListener().onIncomingCall(number, ringMode)
                    && config.isScreenFlashFeatureEnabled() && CallAssistantPrefs.isScreenFlashEnabled()) {
                Theme theme = Theme.getSelectedTheme();
                if (theme != null) {
                    InCallWindow.show(context, number, theme);
                }
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Recorded on every OFFHOOK, answered or outgoing, so the duration computed at idle
            // covers both.
            answeredAt = SystemClock.elapsedRealtime();
            InCallWindow.dismiss(context);
            // Only a RINGING to OFFHOOK change counts as answering; an outgoing call reaches
            // OFFHOOK from idle.
            if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                listener.onCallAnswered(number);
            }
        } else {
            InCallWindow.dismiss(context);
            listener.onCallEnded(number);
            // Example: RINGING then IDLE with incoming set gives 2 (missed); RINGING, OFFHOOK,
            // IDLE gives 3; a call that never rang gives 1.
            int callType = !incoming ? CALL_TYPE_OUTGOING
                    : lastState == TelephonyManager.CALL_STATE_RINGING ? CALL_TYPE_MISSED : CALL_TYPE_INCOMING;
            // Example: answered at 100000 ms of elapsed realtime and ended at 145000 ms gives
            // 45000; a call ending from RINGING gives 0.
            long duration = lastState == TelephonyManager.CALL_STATE_OFFHOOK ? SystemClock.elapsedRealtime() - answeredAt : 0;
            // Must run before number is cleared below, because the alert copies the stored number.
            showCallFinishedAlert(config, callType, duration);
            incoming = false;
            // A later call without a number in its broadcast must not show this one's.
            number = null;
        }
    }

    /**
     * Looks up the caller and the month's calls, then shows the alert, when the call assistant is
     * on and the config shows alerts for this type of call.
     */
    private void showCallFinishedAlert(CallConfig config, int callType, long durationMillis) {
        // Requires a number, the assistant preference on and the config's view style allowing this
        // call type; otherwise no alert data is built.
        if (TextUtils.isEmpty(number) || !CallAssistantPrefs.isCallAssistantEnabled()
                || !config.getCallViewStyle().isEnabledForCallType(callType)) {
            return;
        }
        CallIdleAlertActivity.CallAlertData data = new CallIdleAlertActivity.CallAlertData();
        data.callType = callType;
        data.phoneNumber = number;
        data.durationMillis = durationMillis;
        // Only the type, number and timed length are set here; the other fields keep their
        // defaults when the data goes to CallAlertInfoTask.
        new CallAlertInfoTask().execute(data);
    }
}
