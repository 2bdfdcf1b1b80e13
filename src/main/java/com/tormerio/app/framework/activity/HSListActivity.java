/*
 * ListActivity base that reports its lifecycle to ActivityTracker and signals on stop whether the
 * user pressed back first. onBackPressed sets backPressed, onStart and the initial back key-down
 * clear it, and onStop passes the flag to ActivityTracker.onStopped. onDestroy also dismisses any
 * dialog left in the protected dialog field.
 */
package com.tormerio.app.framework.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityTracker;

public class HSListActivity extends ListActivity {
    
    /**
     * A subclass may hold its dialog here so that onDestroy closes it.
     */
    protected AlertDialog dialog;
    
    /**
     * Clears the field after dismissing, so calling it again does nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Set after a back press. Cleared on onStart and by a new back key-down.
     */
    private boolean backPressed = false;
    
    @Override 
    public void onBackPressed() {
        try {
            // If the framework's back handling throws, the error is logged as an
            // onBackPressedCrash event and swallowed, and backPressed is still set.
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
        // Only the first key-down of a back press resets the flag; a repeat count above 0 marks
        // auto-repeat.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }
    

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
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
        // The flag's value here reflects only back presses since the last onStart.
        ActivityTracker.onStopped(this, backPressed);
    }
}
