/*
 * Looks up the window manager system service from the application context once and caches it
 * behind a single shared provider, so callers reuse one reference.
 */
package com.zalrano.ledflashlight.washer.manager;

import android.content.Context;
import android.view.WindowManager;

import com.tormerio.app.framework.HSApplication;

public class WindowManagerProvider {

    private WindowManager windowManager;

    private static WindowManagerProvider instance;

    public static synchronized WindowManagerProvider getInstance() {
        if (instance == null) {
            instance = new WindowManagerProvider();
        }
        return instance;
    }

    /**
     * The lookup happens only on the first call; unlike getInstance, this method is not
     * synchronized.
     */
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) HSApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }
}
