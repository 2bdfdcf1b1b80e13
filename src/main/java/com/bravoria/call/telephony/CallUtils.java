/*
 * Static helpers around a ringing call: answering it through a chain of fallbacks, ending it,
 * normalizing numbers, building a repeating animator and keeping a per-day counter in preferences.
 * acceptCall tries the hidden ITelephony interface by reflection and opens AcceptCallActivity when
 * that fails. acceptCall_4_1 simulates a headset hook key through media sessions, a shell command,
 * AudioManager or media button broadcasts, depending on API level and notification access. Most
 * failures are caught and logged or ignored, so callers get no result telling whether the call was
 * answered or ended.
 */
package com.bravoria.call.telephony;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.bravoria.call.PendingIntentSender;
import com.bravoria.call.activity.AcceptCallActivity;
import com.bravoria.call.config.CallManager;
import com.bravoria.util.AppChecker;
import com.android.internal.telephony.ITelephony;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

import java.util.List;

public class CallUtils {
	public static final String TAG = CallUtils.class.getSimpleName();

	// Broadcasts a headset plug state change.
	private static void setHeadsetPlugState(Context context, boolean pluggedIn) {
		// FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime; state
		// is 1 for plugged and 0 for unplugged, and any send failure is ignored.
		final Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
		i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		i.putExtra("state", pluggedIn ? 1 : 0);
		i.putExtra("name", "mysms");
		try {
			context.sendOrderedBroadcast(i, null);
		} catch (Exception ex) {
		}
	}

    public static void acceptCall(Context context) {
        // With notification access on API 19 or later, PendingIntentSender.sendAndClear is called
        // before the answer attempt, whatever that attempt's outcome.
        if (AppChecker.hasNotificationAccess(context)) {
            if (Build.VERSION.SDK_INT >= 19) {
	            final PendingIntentSender pendingIntentSender = PendingIntentSender.getInstance();
	            pendingIntentSender.sendAndClear();
            }
        }

		try {
            // Reflection reaches the hidden ITelephony binder of the "phone" system service and
            // calls answerRingingCall; any failure, including a missing method, falls through to
            // AcceptCallActivity.
            ITelephony.class.getMethod("answerRingingCall").invoke(ITelephony.Stub.asInterface((IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "phone")));
		} catch (Exception ex) {
            Log.e(TAG, " Accept call for version 4.1 or larger");

            final Intent intent = new Intent(context, AcceptCallActivity.class);
            // NEW_TASK is required because the context may not be an Activity; the other flags
            // keep the helper activity out of recents and without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
		}
	}

	/**
	 * Answers by simulating a headset hook press. On HTC devices without a wired headset, a
	 * plugged state is broadcast before the attempt and an unplugged one after it.
	 */
	public static void acceptCall_4_1(Context context) {
		Context ctx = context.getApplicationContext();
		boolean isHeadsetNull = false;
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if ("HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
			if (!audioManager.isWiredHeadsetOn()) {
				isHeadsetNull = true;
			}
		}

		if (isHeadsetNull) {
			setHeadsetPlugState(ctx, true);
		}
		try {
            // The media session path is taken only on API 21+ with notification access and a
            // configured activity class. Its return still runs the finally block, so an HTC plug
            // broadcast is always followed by the unplug one.
            if (Build.VERSION.SDK_INT >= 21 && AppChecker.hasNotificationAccess(context)) {
                if (CallManager.getInstance().getConfig().getActivityClass() != null) {
	                sendHeadSetHookMediaSession(context, CallManager.getInstance().getConfig().getActivityClass());
	                return;
                }
            }

			if (Build.VERSION.SDK_INT < 19) {
				// Below API 19 the key is injected with the input shell command; exec only starts
				// the process and does not wait for it.
				String cmd = "input keyevent " + Integer.toString(79);
				Runtime.getRuntime().exec(cmd);
				Log.d(TAG, " Accept call [Runtime exec keyevent] for version 4.4 or larger, Success");
			} else {
				long eventtime = SystemClock.uptimeMillis() - 1;

				// 79 means KEYCODE_HEADSETHOOK (means accept in call)
				KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 79);
				KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, 79);

				// A down event followed by an up event makes one complete press;
				// dispatchMediaKeyEvent exists from API 19, which this branch requires.
				audioManager.dispatchMediaKeyEvent(downEvent);
				audioManager.dispatchMediaKeyEvent(upEvent);
				Log.d(TAG, " Accept call [AudioManager] for version 4.4 or larger, Success");
			}
		} catch (Exception e) {
			// Any exception from the chosen path falls back to ordered ACTION_MEDIA_BUTTON
			// broadcasts, again as a down and an up event, delivered only to receivers holding
			// CALL_PRIVILEGED.
			Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 79));
			Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 79));
			ctx.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
			ctx.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
			Log.d(TAG, " Accept call [Send ordered broadcast] for version 4.4 or larger, Success");
		} finally{
			if (isHeadsetNull) {
				setHeadsetPlugState(ctx, false);
			}
		}
	}

	/**
	 * Returns an unstarted animator that moves from -20 to 10 and back, 200 ms each way, with a
	 * repeat count of -1 (infinite), so the caller must start it and cancel it to stop.
	 */
	public static ValueAnimator createCallAnimator() {
		ValueAnimator animator = ValueAnimator.ofFloat(-20f, 10f);
		animator.setRepeatCount(-1);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setDuration(200);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		return animator;
	}

	/**
	 * number must be non-null. The first three checks each rebuild fixed from the original number,
	 * so a later match replaces an earlier one; the remaining prefix checks then apply in order to
	 * the result. For example "+8613800000000" becomes "13800000000", and "8612345678" (10
	 * characters) becomes "12345678", while a 9-character number starting with 86 is kept.
	 */
	public static String fixNumber(String number) {
		String fixed = number;
		if (number.startsWith("+86")) {
			fixed = number.replace("+86", "");
		}

		if (number.startsWith("86") && number.length() > 9) {
			fixed = number.replaceFirst("^86", "");
		}

		if (number.startsWith("+400")) {
			fixed = number.replace("+", "");
		}

		// The regex dot also removes the one character after the prefix, so six characters go in
		// all.
		if (fixed.startsWith("12583")) {
			fixed = fixed.replaceFirst("^12583.", "");
		}

		if (fixed.startsWith("1259023")) {
			fixed = fixed.replaceFirst("^1259023", "");
		}

		if (fixed.startsWith("1183348")) {
			fixed = fixed.replaceFirst("^1183348", "");
		}

		return fixed;
	}

	/**
	 * Keeps a per-day counter in the preference file named key: prefKey stores when the current
	 * day's counting began and logKey holds the count. The very first call sets the count to 1.
	 * The first call on a later day logs the previous count as event with parameter "count", then
	 * resets to 1. So three calls on Monday and one on Wednesday log "3" on Wednesday.
	 */
	public static void recordAlertDailyCount(String key, String prefKey, String logKey, String event) {
		Preferences preferenceUtils = Preferences.getInstance(HSApplication.getAppContext(), key);
		long lastAutoReplyTime = preferenceUtils.getLong(prefKey, 0L);
		int autoReplyCount = preferenceUtils.getInt(logKey, 0);
		if (lastAutoReplyTime == 0) {
			preferenceUtils.putLong(prefKey, System.currentTimeMillis());
			preferenceUtils.putInt(logKey, 1);
		} else {
			if (!DateUtils.isToday(lastAutoReplyTime)) {
				EventLogger.logEvent(event, "count", String.valueOf(autoReplyCount));
				preferenceUtils.putLong(prefKey, System.currentTimeMillis());
				preferenceUtils.putInt(logKey, 1);
			} else {
				autoReplyCount ++;
				preferenceUtils.putInt(logKey, autoReplyCount);
			}
		}
	}

	/**
	 * Ends the current call without reporting success; on API 28+ TelecomManager is used, older
	 * versions call ITelephony.endCall by reflection, and every exception is swallowed.
	 */
	public static void rejectCall() {
		try {
			if (Build.VERSION.SDK_INT >= 28) {
				// ITelephony has no endCall there; TelecomManager ends the call (ANSWER_PHONE_CALLS).
				((TelecomManager) HSApplication.getAppContext().getSystemService(Context.TELECOM_SERVICE)).endCall();
				return;
			}
			ITelephony.class.getMethod("endCall").invoke(ITelephony.Stub.asInterface((IBinder) Class.forName("android.os.ServiceManager")
					.getMethod("getService", String.class).invoke(null, "phone")));
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "", e); //Ignore
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "", e); //Ignore
		} catch (Exception e) {
			// Ignore
		}
	}

    /**
     * Needs API 21 and notification listener access granted to activeCallback, otherwise
     * getActiveSessions throws SecurityException. Every active session gets a down and an up event.
     */
    public static void sendHeadSetHookMediaSession(Context context, Class activeCallback) {
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                new ComponentName(context, activeCallback));
        // With no active sessions, nothing is sent.
        for (MediaController c : controllers) {
	        //0 means down ,1 means up
	        c.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
	        c.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        }
    }
}
