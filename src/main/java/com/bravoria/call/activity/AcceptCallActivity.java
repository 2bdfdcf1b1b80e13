/*
 * An activity with no view that answers the ringing call from onCreate and finishes at once, so it
 * never lives past its creation.
 */
package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.bravoria.call.telephony.CallUtils;

/**
 * A screen without a view that answers the ringing call by a headset-hook press, for phones
 * where the telephony service cannot be asked directly, and closes.
 */
public class AcceptCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity start while the phone is locked, as it often is while a call rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        CallUtils.acceptCall_4_1(this);
        finish();
    }
}
