/*
 * Implementations extend Stub, which registers the object under its descriptor at construction.
 * With no transaction handling defined, a job's progress and completion events arrive as direct
 * method calls on the listener object.
 */
package com.tormerio.clean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Receives the events of a job that runs in BoostService: one progress event per item, then the
 * whole result.
 */
public interface IBoostListener extends IInterface {

    /** One item was handled: processed of total, and the item. */
    void onProgress(int processed, int total, HSBoost boost) throws RemoteException;

    /** The job ended with these items and their total size in bytes. */
    void onCompleted(List<HSBoost> boosts, long totalSize) throws RemoteException;

    /**
     * Binder base for a listener handed to BoostService. The service runs in the caller's process
     * (the manifest gives it no process of its own), so the listener is called directly.
     */
    abstract class Stub extends Binder implements IBoostListener {
        /**
         * The key this listener is registered under; a local lookup must ask for this exact
         * string.
         */
        private static final String DESCRIPTOR = "com.tormerio.clean.IBoostListener";

        /** Attaches this object as the binder's local interface. */
        public Stub() {
            // Registering here is what lets queryLocalInterface return this listener from its
            // binder.
            attachInterface(this, DESCRIPTOR);
        }

        /** This binder. */
        @Override
        public IBinder asBinder() {
            // Returns itself, so passing the listener or its binder refers to the same object.
            return this;
        }
    }
}
