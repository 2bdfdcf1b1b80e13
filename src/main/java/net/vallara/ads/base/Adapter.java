/*
 * Resolves a vendor name to an adapter class by reflection, drives one load through optional SDK
 * initialization and the subclass's load hooks, and funnels every result into a single callback.
 * The finished flag is the state shared by load(), cancel() and the notify methods: once set,
 * later results are dropped and their ads released. The static worker and main-thread handlers are
 * shared by all adapters.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.vallara.common.utils.ErrorInfo;

/**
 * Loads ads of one vendor for one VendorRequest. The adapter of vendor "xnative" is the class
 * net.vallara.ads.adadapter.XNativeAdapter.XNativeAdapter; its static initSDK(Context) says whether
 * it can run, and a static initializeSDK(Application, Runnable), where it has one, runs before the
 * first load. Subclasses implement either onLoad() or loadAd() and report through the notify
 * methods of either family.
 */
public abstract class Adapter {
    /**
     * Only these vendor names are looked up, ignoring case; any other vendor gets no adapter.
     */
    private static final String[] ADAPTERS = {"FacebookNative", "FlurryNative", "NexageBanner"};
    /**
     * Started once when the class loads and never quit, so every adapter shares one background
     * looper.
     */
    private static final HandlerThread workerThread = startWorker();

    /** Runs work off the main thread. */
    protected static final Handler workerHandler = new Handler(workerThread.getLooper());
    /** Runs work on the main thread. */
    protected static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The context loads run in. */
    protected final Context context;
    /** The vendor entry this adapter loads. */
    protected final VendorRequest vendorRequest;
    private LoadListener loadListener;
    private boolean finished;

    /** An adapter for the request. */
    public Adapter(Context context, VendorRequest vendorRequest) {
        this.context = context;
        this.vendorRequest = vendorRequest;
    }

    private static HandlerThread startWorker() {
        HandlerThread thread = new HandlerThread("AcbAdsWorker");
        thread.start();
        return thread;
    }

    /** The adapter for the request's vendor, or null when there is none or its SDK can't run. */
    public static Adapter create(Context context, VendorRequest request) {
        String vendor = request.getVendor().getName();
        for (String name : ADAPTERS) {
            if (name.equalsIgnoreCase(vendor)) {
                try {
                    // E.g. vendor "facebooknative" matches "FacebookNative" and loads
                    // net.vallara.ads.adadapter.FacebookNativeAdapter.FacebookNativeAdapter.
                    Class<?> type = Class.forName("net.vallara.ads.adadapter." + name + "Adapter." + name + "Adapter");
                    Method initSDK = type.getMethod("initSDK", Context.class);
                    // initSDK is invoked as a static method; any result other than Boolean.TRUE,
                    // null included, means no adapter.
                    if (!Boolean.TRUE.equals(initSDK.invoke(null, context))) {
                        return null;
                    }
                    // The class needs a public (Context, VendorRequest) constructor; a missing
                    // method or a failing constructor lands in the catch below and yields null.
                    return (Adapter) type.getConstructor(Context.class, VendorRequest.class).newInstance(context, request);
                } catch (Exception e) {
                    Logger.error("AcbAds", "create adapter " + name + " failed: " + e);
                    return null;
                }
            }
        }
        return null;
    }

    /** Sets who hears the load's result. */
    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    /** Starts loading: initializes the vendor's SDK where needed, then calls the load hooks. */
    public void load() {
        // Both cache hooks run on the calling thread before the SDK is touched.
        setupCacheConfig();
        configureCachePolicy();
        Runnable start = new Runnable() {
            @Override
            public void run() {
                // A cancel() between load() and the start of this runnable makes it do nothing.
                if (finished) {
                    return;
                }
                if (!isInitialized()) {
                    notifyLoadFailed(new ErrorInfo(7, "SDK not initialized"));
                    return;
                }
                // Both hooks are called one after the other; a subclass overrides one, and the
                // other stays empty.
                onLoad();
                loadAd();
            }
        };
        try {
            Method initializeSDK = getClass().getMethod("initializeSDK", Application.class, Runnable.class);
            // initializeSDK receives the start runnable and decides when to run it; a context
            // whose application context is not an Application makes the cast throw, which the
            // general catch turns into a load failure.
            initializeSDK.invoke(null, (Application) context.getApplicationContext(), start);
        } catch (NoSuchMethodException e) {
            // Vendors without initializeSDK start loading right away, on the calling thread.
            start.run();
        } catch (Exception e) {
            // Any other reflection failure, including an exception thrown inside initializeSDK, is
            // reported with the same code as an uninitialized SDK.
            notifyLoadFailed(new ErrorInfo(7, "SDK init failed: " + e));
        }
    }

    /** Stops the load; its result is dropped. */
    public void cancel() {
        // Set before release(), so any result reported afterwards is dropped by finish() and its
        // ads released.
        finished = true;
        release();
    }

    /** Frees what the adapter holds. */
    public void release() {
        loadListener = null;
    }

    /** Sets the vendor request's cache policy before loading. */
    public void setupCacheConfig() {
    }

    /** Sets the vendor request's cache policy before loading (same as setupCacheConfig()). */
    public void configureCachePolicy() {
    }

    /** Asks the vendor's SDK for ads. */
    public void onLoad() {
    }

    /** Asks the vendor's SDK for ads (same as onLoad()). */
    public void loadAd() {
    }

    /** Whether the vendor's SDK is ready. */
    protected boolean isInitialized() {
        return true;
    }

    /** Whether the vendor refreshes its ads itself. */
    protected boolean supportsRefresh() {
        return false;
    }

    /** Reports loaded native ads. */
    protected void notifyLoadSucceeded(List<AdItem> ads) {
        // Copied into a List<Ad> so both notify families share finish().
        finish(new ArrayList<Ad>(ads), null);
    }

    /** Reports loaded ads. */
    protected void notifySuccess(List<Ad2> ads) {
        finish(new ArrayList<Ad>(ads), null);
    }

    /** Reports a failed load. */
    protected void notifyLoadFailed(ErrorInfo error) {
        finish(null, error);
    }

    /** Reports a failed load (same as notifyLoadFailed()). */
    protected void notifyFailure(ErrorInfo error) {
        finish(null, error);
    }

    private void finish(List<Ad> ads, ErrorInfo error) {
        LoadListener listener = loadListener;
        // A result after the first one, after cancel(), or with no listener set is dropped, and
        // its ads are released.
        if (finished || listener == null) {
            if (ads != null) {
                for (Ad ad : ads) {
                    ad.release();
                }
            }
            return;
        }
        // Set before calling the listener, so any later result, even one reported from inside the
        // callback, is dropped.
        finished = true;
        listener.onLoadFinished(this, ads, error);
    }

    /** Told once of the load's result: ads, or an error. */
    public interface LoadListener {
        /** The load ended with the ads or the error. */
        void onLoadFinished(Adapter adapter, List<Ad> ads, ErrorInfo error);
    }

    /** The context handed to vendor SDKs. */
    public static class AdContextWrapper extends ContextWrapper {

        /** Wraps the context. */
        public AdContextWrapper(Context base) {
            super(base);
        }
    }
}
