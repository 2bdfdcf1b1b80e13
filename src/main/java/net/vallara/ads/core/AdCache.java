/*
 * Holds one placement's ads between its loaders and its requesters. Loaders push ads into the pool
 * through onAdsLoaded(), requests from BaseLoader wait in arrival order, and serve() gives each
 * request the oldest ads. The inventory loader's onLoadFailed() marks the end of a load round: it
 * releases every waiting request with whatever is pooled, or with an error. It then may start the
 * preemption loader with the highest pooled price. Results always reach callbacks through a
 * TaskTimer rather than directly.
 */
package net.vallara.ads.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.Ad2;
import net.vallara.ads.loading.InventoryLoader;
import net.vallara.ads.loading.PreemptionLoader;
import net.vallara.common.task.TaskTimer;
import net.vallara.common.utils.ErrorInfo;

/**
 * The ads of one placement: a pool of loaded ads (in the order they came) and the requests waiting
 * for them. An InventoryLoader fills the pool; when its load has ended, a PreemptionLoader (where the
 * placement has preemption on) looks for pricier ads. A request is served as soon as the pool holds
 * its count, else at the load's end with what there is, else it fails with the load's error.
 */
public class AdCache implements net.vallara.ads.loading.BaseLoader.Listener {
    private final Context context;
    private PlacementConfig config;
    private final List<Ad> pool = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final InventoryLoader inventoryLoader;
    private final PreemptionLoader preemptionLoader;

    /** A cache for the placement. */
    public AdCache(Context context, PlacementConfig config) {
        this.context = context;
        this.config = config;
        inventoryLoader = new InventoryLoader(config.getLoadStrategy());
        inventoryLoader.setConfig(config);
        inventoryLoader.setStrategyName("inventory");
        inventoryLoader.setListener(this);
        preemptionLoader = new PreemptionLoader(context, config.getLoadStrategy(), config.getPreemptionConfig());
        preemptionLoader.setConfig(config);
        preemptionLoader.setListener(this);
    }

    /** The placement's config. */
    public PlacementConfig getConfig() {
        return config;
    }

    /** Takes a new config of the placement; the next load uses it. */
    public void updateConfig(PlacementConfig config) {
        this.config = config;
        inventoryLoader.setLoadStrategy(config.getLoadStrategy());
        inventoryLoader.setConfig(config);
        preemptionLoader.updateConfig(config.getLoadStrategy(), config.getPreemptionConfig());
        preemptionLoader.setConfig(config);
    }

    /** Starts loading into the pool when no load runs. */
    public void preload() {
        inventoryLoader.startLoad(context);
    }

    /** Stops the loads that have not started. */
    public void stop() {
        inventoryLoader.cancelPendingTasks();
        preemptionLoader.stopLoad();
    }

    /** Stops everything, drops the pooled ads and fails the waiting requests. */
    public void destroy() {
        inventoryLoader.destroy();
        preemptionLoader.destroy();
        pool.clear();
        for (Request request : requests) {
            post(request, null, new ErrorInfo(-1, "Placement " + config.getName() + " left the config"));
        }
        requests.clear();
    }

    /** How many unexpired ads the pool holds. */
    public int getPoolSize() {
        dropExpired();
        return pool.size();
    }

    void request(BaseLoader loader, int count, BaseLoader.LoadCallback callback) {
        // Expired ads are dropped first, so this request is not given an ad that expired while
        // pooled.
        dropExpired();
        requests.add(new Request(loader, count, callback));
        serve(false, null);
        // If the pool filled every request, no load starts; if any request still waits, a load
        // starts in the requester's context.
        if (!requests.isEmpty()) {
            inventoryLoader.startLoad(loader.context);
        }
    }

    void cancel(BaseLoader loader) {
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            // Removes every request of that loader, so a loader that asked twice loses both. No
            // callback is posted for the removed requests.
            if (it.next().loader == loader) {
                it.remove();
            }
        }
    }

    @Override
    public void onAdsLoaded(net.vallara.ads.loading.BaseLoader loader, List<Ad> ads) {
        // Ads that arrive mid-round can satisfy requests at once. A request still short of its
        // count keeps waiting for the end of the round.
        pool.addAll(ads);
        serve(false, null);
    }

    @Override
    public void onLoadFailed(net.vallara.ads.loading.BaseLoader loader, ErrorInfo error) {
        // Only the inventory loader's end releases waiting requests. The preemption loader's ends
        // are ignored here, although its ads still arrive through onAdsLoaded().
        if (loader == inventoryLoader) {
            serve(true, error);
            if (config.getPreemptionConfig() != null && config.getPreemptionConfig().isEnabled()) {
                // This starts after serve(), so the price passed is that of the ads left once
                // waiting requests took theirs. With an empty pool it is 0.
                preemptionLoader.startLoad(maxCpm());
            }
        }
    }

    private float maxCpm() {
        float max = 0;
        for (Ad ad : pool) {
            max = Math.max(max, ad.getCpm());
        }
        return max;
    }

    private void dropExpired() {
        for (Iterator<Ad> it = pool.iterator(); it.hasNext(); ) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    private void serve(boolean loadEnded, ErrorInfo error) {
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            final Request request = it.next();
            // A request is served when the pool covers its count, or at the round's end when at
            // least one ad is pooled. Example: with 2 pooled ads, a request for 3 waits during the
            // load and gets both ads at the end. A second request behind it then finds the pool
            // empty and gets the error.
            if (pool.size() >= request.count || (loadEnded && !pool.isEmpty())) {
                it.remove();
                final List<Ad2> ads = new ArrayList<>();
                while (ads.size() < request.count && !pool.isEmpty()) {
                    ads.add((Ad2) pool.remove(0));
                }
                post(request, ads, null);
            } else if (loadEnded) {
                it.remove();
                // A null error from the loader is replaced, so a request that gets no ad always
                // sees a non-null error.
                post(request, null, error != null ? error : new ErrorInfo(-1, "No ad loaded"));
            }
        }
    }

    private void post(final Request request, final List<Ad2> ads, final ErrorInfo error) {
        // Even with no callback, the request is consumed, because its ads were already taken from
        // the pool.
        if (request.callback == null) {
            return;
        }
        new TaskTimer().start(new Runnable() {
            @Override
            public void run() {
                if (ads != null) {
                    request.callback.onAdsLoaded(request.loader, ads);
                }
                // This also runs after onAdsLoaded(), with a null error, which is how a callback
                // learns that the load has ended.
                request.callback.onLoadFailed(request.loader, error);
            }
        });
    }

    private static class Request {
        final BaseLoader loader;
        final int count;
        final BaseLoader.LoadCallback callback;

        Request(BaseLoader loader, int count, BaseLoader.LoadCallback callback) {
            this.loader = loader;
            // A count of 0 or less is treated as 1, so serve() always hands out at least one ad.
            this.count = Math.max(count, 1);
            this.callback = callback;
        }
    }
}
