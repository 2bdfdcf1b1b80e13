/*
 * Runs one package at a time as a small state machine on the main thread. processPackage resets
 * the state, starts the details-screen intent and arms a timeout. Each window given to
 * onWindowChanged goes to the subclass's handleWindow until it reports done. finish cancels the
 * timeout and clears the listener before calling it, so each package gets at most one outcome. The
 * timeout's message depends on whether any window arrived, which separates a Settings screen that
 * never opened from a step that stalled.
 */
package com.tormerio.clean.service.acc.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.IAccessibilityListener;

/**
 * Handles one package at a time in the Settings app: processPackage opens the package's
 * app-details screen, the subclass clicks through the windows that BoostAccessibilityService hands
 * on, and the listener then gets onCompleted, or onFailed when Settings did not show up or the
 * steps did not end in time.
 */
public abstract class AccessibilityCleanService {
    /** The message of a run that can't go on: Settings did not open (for example on a locked screen). */
    public static final String SETTINGS_NOT_OPENED = "can't open setting,is locked?";
    /** How long one package may take, in ms. */
    static final long TIMEOUT_MS = 10000L;

    /**
     * A main-looper handler, so the timeout runs on the same thread as the accessibility
     * callbacks, which Android delivers on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAccessibilityListener listener;
    /**
     * Set by the first non-null window after processPackage; it decides which failure message the
     * timeout reports.
     */
    private boolean settingsShown;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Example: if no window arrives within 10000 ms, the result is SETTINGS_NOT_OPENED. If
            // at least one window arrived but the package never finished, the result is "timeout
            // on " followed by the package name.
            finish(false, settingsShown ? "timeout on " + packageName : SETTINGS_NOT_OPENED);
        }
    };
    /** The package being handled. */
    protected String packageName;

    /** Opens the app-details screen of the package; the listener gets the package's outcome. */
    public void processPackage(String pkg, IAccessibilityListener listener) {
        // Drops a timeout left over from the previous package so it cannot fail this one; the old
        // listener is replaced without being told anything.
        handler.removeCallbacks(timeout);
        this.packageName = pkg;
        this.listener = listener;
        this.settingsShown = false;
        onPackageStarted();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        // NEW_TASK is needed to start from the application context. CLEAR_TASK opens Settings
        // fresh instead of on a screen left over from the last package.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            HSApplication.getAppContext().startActivity(intent);
        } catch (Exception e) {
            finish(false, SETTINGS_NOT_OPENED);
            return;
        }
        // Armed only after a successful start; a failed start has already reported its failure
        // above.
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /** Takes the window now in front of Settings; ends the package when the subclass is done. */
    public void onWindowChanged(AccessibilityNodeInfo root) {
        // A null listener means no package is running (never started, already finished or
        // cancelled), so stray windows do nothing.
        if (listener == null || root == null) {
            return;
        }
        settingsShown = true;
        if (handleWindow(root)) {
            finish(true, null);
        }
    }

    /** Stops handling the current package; its listener gets nothing more. */
    public void cancel() {
        handler.removeCallbacks(timeout);
        listener = null;
    }

    /** Resets the subclass's steps for a new package. */
    protected abstract void onPackageStarted();

    /** Takes the next step in this window; returns true when the package is done. */
    protected abstract boolean handleWindow(AccessibilityNodeInfo root);

    /** The first node under root whose text is one of texts (case ignored), or null. */
    protected static AccessibilityNodeInfo findNode(AccessibilityNodeInfo root, String... texts) {
        if (root == null) {
            return null;
        }
        CharSequence text = root.getText();
        if (text != null) {
            for (String t : texts) {
                // Matches the whole text with case ignored, not a substring.
                if (t.equalsIgnoreCase(text.toString())) {
                    return root;
                }
            }
        }
        // Searches depth-first in child order, so the first match in tree order wins. Null
        // children are caught by the null check at the top.
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(root.getChild(i), texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the node, or its nearest clickable parent; returns whether a click was made. */
    protected static boolean click(AccessibilityNodeInfo node) {
        // Labels are often non-clickable text inside a clickable row, so the loop climbs to the
        // row. If no ancestor is clickable, it returns false without acting.
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    private void finish(boolean done, String message) {
        handler.removeCallbacks(timeout);
        // The listener is taken and cleared before the call. A second finish, from the timeout or
        // a later window, then finds null and returns, which keeps one outcome per package.
        IAccessibilityListener l = listener;
        listener = null;
        if (l == null) {
            return;
        }
        try {
            if (done) {
                l.onCompleted();
            } else {
                l.onFailed(message);
            }
        } catch (RemoteException e) {
            // A failed remote call is only printed; the package still counts as finished.
            e.printStackTrace();
        }
    }
}
