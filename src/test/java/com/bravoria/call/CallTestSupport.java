package com.bravoria.call;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the call tests share: the phone's providers, AsyncTasks run in place, and the call-state
 * broadcasts the system sends.
 */
public class CallTestSupport {
    /** Registers the contacts and call log providers and runs AsyncTask work when executed. */
    public static Application setUp() {
        Robolectric.setupContentProvider(CallTestApplication.FakePhoneProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallTestApplication.FakePhoneProvider.class, "call_log");
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        return RuntimeEnvironment.getApplication();
    }

    /** Sends PHONE_STATE as the system does, with the number when given, and runs the main looper. */
    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** Runs what was posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
