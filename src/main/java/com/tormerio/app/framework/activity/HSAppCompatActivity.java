/*
 * AppCompatActivity base that locks the screen to portrait and mirrors its lifecycle into
 * ActivityTracker. onBackPressed sets backPressed, onStart and the first back key-down clear it,
 * and onStop hands its value to ActivityTracker.onStopped so the tracker knows whether a back
 * press led to the stop. onDestroy also dismisses the held dialog.
 */
package com.tormerio.app.framework.activity;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityTracker;

public class HSAppCompatActivity extends AppCompatActivity {
    
    private AlertDialog dialog;
    
    /**
     * Nulls the field after dismissing, so repeated calls are harmless.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * True from a back press until the next onStart or first back key-down.
     */
    private boolean backPressed = false;
    
    @Override 
    public void onBackPressed() {
        try {
            // A failure inside the framework's back handling is logged as an onBackPressedCrash
            // event rather than crashing, and the flag is still set.
            super.onBackPressed();
        } catch (Exception e) {
            EventLogger.logEvent("onBackPressedCrash");
            
            e.printStackTrace();
        }
        backPressed = true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested right after super.onCreate, so every subclass runs in portrait unless it
        // requests another orientation itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityTracker.onCreated(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        ActivityTracker.onDestroyed(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial key-down clears the flag; held-key repeats, which have a repeat count
        // above 0, do not.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        backPressed = false;
        ActivityTracker.onStarted(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStopped(this, backPressed);
    }
}
