/*
 * Wraps exactly one of an app or a file, chosen by the constructor; the other getter returns null,
 * so callers tell the kinds apart by testing getApp or getFile for null.
 */
package com.tormerio.clean;

/**
 * One item that a scan or clean job reports: either an app ({@link HSBoostApp}) or a file
 * ({@link HSBoostFile}).
 */
public class HSBoost {
    private HSBoostApp app;
    private HSBoostFile file;

    /** An item that stands for an app. */
    public HSBoost(HSBoostApp app) {
        this.app = app;
    }

    /** An item that stands for a file. */
    public HSBoost(HSBoostFile file) {
        this.file = file;
    }

    /** The app this item stands for, or null for a file item. */
    public HSBoostApp getApp() {
        return app;
    }

    /** The file this item stands for, or null for an app item. */
    public HSBoostFile getFile() {
        return file;
    }
}
