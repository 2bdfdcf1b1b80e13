/*
 * Force-stops one app over two windows: on the details screen it clicks "Force stop", and in the
 * confirmation dialog it clicks "OK", which ends the package. stopClicked carries the step from
 * one window to the next and is reset for each package.
 */
package com.tormerio.clean.service.acc.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.clean.service.acc.base.AccessibilityCleanService;

/**
 * Force-stops one app in Settings: on its app-details screen it clicks "Force stop", then "OK" in
 * the dialog that asks (a greyed-out button means the app is not running).
 */
public class SecondaryAccessibilityService extends AccessibilityCleanService {
    private boolean stopClicked;

    /** Starts from the app-details screen. */
    @Override
    protected void onPackageStarted() {
        stopClicked = false;
    }

    /** Clicks "Force stop", then "OK" (done); a disabled "Force stop" is done at once. */
    @Override
    protected boolean handleWindow(AccessibilityNodeInfo root) {
        if (!stopClicked) {
            AccessibilityNodeInfo forceStop = findNode(root, "Force stop");
            if (forceStop != null && !forceStop.isEnabled()) {
                return true;
            }
            // Stays false when the button is missing or the click fails, so the next window
            // retries the first step.
            stopClicked = click(forceStop);
            return false;
        }
        // Returns false until an "OK" is found and clicked, so the windows that come between the
        // two steps are waited through.
        return click(findNode(root, "OK"));
    }
}
