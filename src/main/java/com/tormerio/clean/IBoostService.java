/*
 * Defines the job API mostly as pairs: a start method that takes an IBoostListener or an
 * IAccessibilityListener, and a cancel method. The memory and junk jobs also read two package-list
 * filters, which the caller sets before starting the job. setClientBinder gives the service the
 * client's binder. The nested Stub is the service's base class, and asInterface recovers that
 * local object from the binder a client receives.
 */
package com.tormerio.clean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The jobs that BoostService runs for the cleaner's models (the "deep" route). Each job reports
 * through the listener it is given; filters are set before the scan or clean that uses them.
 */
public interface IBoostService extends IInterface {

    /** Hands the service the client's binder, so it can watch the client. */
    void setClientBinder(IBinder client) throws RemoteException;

    /** Scans the installed apps' package details and sizes. */
    void deepScanApps(IBoostListener listener) throws RemoteException;

    /** Stops the app-info scan. */
    void cancelDeepScanApps() throws RemoteException;

    /** Scans the running apps' memory. */
    void deepScanMemory(IBoostListener listener) throws RemoteException;

    /** Stops the memory scan. */
    void cancelDeepScanMemory() throws RemoteException;

    /** Sets the memory scan's first package list (the model's primary paths). */
    void addMemoryScanFilter(List<String> packages) throws RemoteException;

    /** Sets the memory scan's second package list (the model's secondary paths). */
    void removeMemoryScanFilter(List<String> packages) throws RemoteException;

    /** Stops the given apps (the running apps when null) and frees their memory. */
    void deepCleanMemory(List<HSBoost> boosts, IBoostListener listener) throws RemoteException;

    /** Stops the memory clean. */
    void cancelDeepCleanMemory() throws RemoteException;

    /** Sets the memory clean's first package list (the model's primary paths). */
    void addMemoryCleanFilter(List<String> packages) throws RemoteException;

    /** Sets the memory clean's second package list (the model's secondary paths). */
    void removeMemoryCleanFilter(List<String> packages) throws RemoteException;

    /** Scans the installed apps' cache sizes. */
    void deepScanJunk(IBoostListener listener) throws RemoteException;

    /** Stops the junk scan. */
    void cancelDeepScanJunk() throws RemoteException;

    /** Sets the junk scan's first package list (the model's primary paths). */
    void addJunkScanFilter(List<String> packages) throws RemoteException;

    /** Sets the junk scan's second package list (the model's secondary paths). */
    void removeJunkScanFilter(List<String> packages) throws RemoteException;

    /** Frees the given apps' caches. */
    void deepCleanJunk(List<HSBoost> boosts, IBoostListener listener) throws RemoteException;

    /** Stops the junk clean. */
    void cancelDeepCleanJunk() throws RemoteException;

    /** Deletes the given apps' external caches (every installed app's when null). */
    void deepCleanBoost(List<HSBoost> boosts, IBoostListener listener) throws RemoteException;

    /** Stops the external-cache clean. */
    void cancelDeepCleanBoost() throws RemoteException;

    /** Scans external storage for folders that uninstalled apps left. */
    void deepScanResidual(IBoostListener listener) throws RemoteException;

    /** Stops the residual scan. */
    void cancelDeepScanResidual() throws RemoteException;

    /** Deletes the given residual folders. */
    void deepCleanResidual(List<HSBoost> boosts, IBoostListener listener) throws RemoteException;

    /** Stops the residual clean. */
    void cancelDeepCleanResidual() throws RemoteException;

    /** Lists the files under path, down to depth levels, whose names end in one of extensions. */
    void deepScanFile(String path, int depth, List<String> extensions, IBoostListener listener) throws RemoteException;

    /** Stops the file scan. */
    void cancelDeepScanFile() throws RemoteException;

    /** Deletes the given files. */
    void deepCleanFile(List<String> paths, IBoostListener listener) throws RemoteException;

    /** Stops the file clean. */
    void cancelDeepCleanFile() throws RemoteException;

    /** Clears the given apps' caches through the Settings screens. */
    void launchClearCache(List<String> packages, IAccessibilityListener listener) throws RemoteException;

    /** Stops the clear-cache run. */
    void cancelClearCache() throws RemoteException;

    /** Force-stops the given apps through the Settings screens. */
    void launchForceStopApps(List<String> packages, IAccessibilityListener listener) throws RemoteException;

    /** Stops the force-stop run. */
    void cancelForceStopApps() throws RemoteException;

    /**
     * Binder base of the service side (BoostServiceImpl). BoostService runs in the process of the
     * models that bind it (the manifest gives it no process of its own), so the binder they get
     * is this object itself.
     */
    abstract class Stub extends Binder implements IBoostService {
        /**
         * Used both when registering in the constructor and when looking up in asInterface, so the
         * two always match.
         */
        private static final String DESCRIPTOR = "com.tormerio.clean.IBoostService";

        /** Attaches this object as the binder's local interface. */
        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface find this object again from
            // the binder the service hands to clients.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder from bindService: the local object; null for null. */
        public static IBoostService asInterface(IBinder binder) {
            // A null binder gives null rather than an exception.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under DESCRIPTOR when the binder has
            // one, and the cast yields the Stub subclass itself. A binder with nothing attached
            // gives null here as well.
            return (IBoostService) binder.queryLocalInterface(DESCRIPTOR);
        }

        /** This binder. */
        @Override
        public IBinder asBinder() {
            // Returns itself, so asBinder and asInterface lead back to the same object.
            return this;
        }
    }
}
