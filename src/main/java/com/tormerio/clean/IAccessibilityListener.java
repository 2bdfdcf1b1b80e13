/*
 * Implementations extend Stub, whose constructor registers the object under the descriptor so that
 * queryLocalInterface returns it. Stub defines no transaction handling, so events reach a listener
 * only as direct method calls.
 */
package com.tormerio.clean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the events of a clear-cache or force-stop run that clicks through the Settings screens
 * with the accessibility service.
 */
public interface IAccessibilityListener extends IInterface {

    /** The run (or, for one package, its steps) finished. */
    void onCompleted() throws RemoteException;

    /** A step finished: processed of total, and the package it was for. */
    void onProgress(int processed, int total, String packageName) throws RemoteException;

    /** The run (or one package) failed with this message. */
    void onFailed(String message) throws RemoteException;

    /**
     * Binder base for a listener handed to BoostService or to an AccessibilityCleanService; both
     * run in the caller's process, so the listener is called directly.
     */
    abstract class Stub extends Binder implements IAccessibilityListener {
        /**
         * The key that attachInterface registers this object under, and that a local lookup must
         * ask for to get it back.
         */
        private static final String DESCRIPTOR = "com.tormerio.clean.IAccessibilityListener";

        /** Attaches this object as the binder's local interface. */
        public Stub() {
            // Without this registration, queryLocalInterface on the binder would not return this
            // listener.
            attachInterface(this, DESCRIPTOR);
        }

        /** This binder. */
        @Override
        public IBinder asBinder() {
            // Returns itself, so the listener and its binder are the same object.
            return this;
        }
    }
}
