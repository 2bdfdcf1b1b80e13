/*
 * Clears one app's cache over several windows. Until a storage entry has been clicked, each window
 * looks for one to open, and any window that shows "Clear cache" ends the package. Labels are
 * matched exactly against the English texts listed, so other wording finds nothing and the package
 * ends by timeout.
 */
package com.tormerio.clean.service.acc.clearcache;

import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.clean.service.acc.base.AccessibilityCleanService;

/**
 * Clears one app's cache in Settings: on its app-details screen it opens "Storage", then clicks
 * "Clear cache" (a greyed-out button means there is nothing to clear).
 */
public class PrimaryAccessibilityService extends AccessibilityCleanService {
    private boolean storageOpened;

    /** Starts from the app-details screen. */
    @Override
    protected void onPackageStarted() {
        storageOpened = false;
    }

    /** Clicks "Clear cache" when shown (done), else opens "Storage" once. */
    @Override
    protected boolean handleWindow(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo clearCache = findNode(root, "Clear cache");
        if (clearCache != null) {
            if (clearCache.isEnabled()) {
                click(clearCache);
            }
            // Done whether or not a click was made: a disabled button means there is no cache to
            // clear.
            return true;
        }
        if (!storageOpened) {
            // Stays false when no listed label is found or the click fails, so the next window
            // tries again. Once it is true, later windows only wait for "Clear cache".
            storageOpened = click(findNode(root, "Storage", "Storage & cache", "Storage and cache"));
        }
        return false;
    }
}
