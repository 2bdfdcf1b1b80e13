/*
 * Connects the system accessibility service to the cleaner. onServiceConnected publishes the live
 * service in a static field, and onDestroy withdraws it. Each accessibility event passes the root
 * of the active window to whichever AccessibilityCleanService was set. Until a clean service is
 * set, events are dropped.
 */
package com.tormerio.clean.service.acc;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.tormerio.clean.service.acc.base.AccessibilityCleanService;

/**
 * The cleaner's accessibility service. The user switches it on in the system's accessibility
 * settings; while it is connected it hands every window of the Settings app
 * (res/xml/boost_accessibility_service.xml) to the AccessibilityCleanService that is clicking
 * through it.
 */
public class BoostAccessibilityService extends AccessibilityService {
    /**
     * Static so other classes can check whether the service is on without binding to it;
     * StorageUtils.isStorageAvailable reads it.
     */
    private static BoostAccessibilityService instance;
    private AccessibilityCleanService cleanService;

    /** The connected service, or null while it is off. */
    public static BoostAccessibilityService getInstance() {
        return instance;
    }

    /** Sets the clean service that gets the Settings windows from now on. */
    public void setCleanService(AccessibilityCleanService cleanService) {
        this.cleanService = cleanService;
    }

    /** Goes Back once, closing the screen the package just handled left open (a subpage or dialog). */
    public void resetForNextPackage() {
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /** Marks the service as connected. */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    /** Hands the window now in front to the clean service. */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (cleanService != null) {
            // The event itself is not used. The root of the active window is fetched instead; it
            // may be null, and onWindowChanged then ignores it.
            cleanService.onWindowChanged(getRootInActiveWindow());
        }
    }

    /** Nothing to stop: the service gives no feedback of its own. */
    @Override
    public void onInterrupt() {
    }

    /** Marks the service as off. */
    @Override
    public void onDestroy() {
        // Compares with this so that an older instance being destroyed does not clear a newer one
        // that has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
