/*
 * The base for objects that ask a placement's AdCache for ads. Subclasses say how the cache is
 * found, loadAds() forwards the request, and the cache later calls the LoadCallback. A missing
 * config fails through the same TaskTimer path, so callers get their answer later rather than
 * inside loadAds().
 */
package net.vallara.ads.core;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;

import java.util.List;

import net.vallara.ads.base.Ad2;
import net.vallara.common.task.TaskTimer;
import net.vallara.common.utils.ErrorInfo;

/**
 * An app's request for ads of one placement; the placement's AdCache serves it.
 */
public abstract class BaseLoader {
    /** The context the loads run in: the app's, or the one given. */
    protected final Context context;
    /** The placement asked for. */
    protected final String placementName;
    /** The placement's cache, once looked up. */
    protected AdCache adCache;

    /** A loader for the named placement. */
    public BaseLoader(String placementName) {
        this(HSApplication.getAppContext(), placementName);
    }

    /** A loader for the named placement whose loads run in the context (an Activity for banner vendors). */
    public BaseLoader(Context context, String placementName) {
        this.placementName = placementName;
        this.context = context;
    }

    /** The cache that serves this loader's placement, null when it has no config. */
    protected abstract AdCache getCache();

    /** Asks for count ads; the callback hears the ads, if any, then the load's end, later. */
    public void loadAds(int count, final LoadCallback callback) {
        AdCache cache = getCache();
        if (cache == null) {
            new TaskTimer().start(new Runnable() {
                @Override
                public void run() {
                    // With a null callback the missing config goes unreported.
                    if (callback != null) {
                        callback.onLoadFailed(BaseLoader.this, new ErrorInfo(-1, "Placement " + placementName + " has no config"));
                    }
                }
            });
            return;
        }
        cache.request(this, count, callback);
    }

    /** Drops this loader's request; its callback is not told. */
    public void cancel() {
        // Only the adCache field is read here, not getCache(), so a subclass must store its cache
        // in that field for cancel() to drop a waiting request. A result the cache has already
        // posted still arrives.
        if (adCache != null) {
            adCache.cancel(this);
        }
    }

    /** Cancels and forgets the cache. */
    public void destroy() {
        cancel();
        // Clearing the field makes later cancel() calls do nothing until a subclass sets the field
        // again.
        adCache = null;
    }

    /** Told of the result of loadAds(). */
    public interface LoadCallback {
        /** The ads that were loaded. */
        void onAdsLoaded(BaseLoader loader, List<Ad2> ads);

        /** The load ended: error is null after onAdsLoaded, else why no ad came. */
        void onLoadFailed(BaseLoader loader, ErrorInfo error);
    }
}
