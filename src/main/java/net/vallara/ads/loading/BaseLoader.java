/*
 * Base for ad loaders: subclasses set startTime when a load begins, report each batch through
 * onAdsLoaded and report the end of the load through onLoadFailed. onLoadFailed logs the outcome
 * with its duration, clears the placement's loading flag and forwards to the Listener. The
 * succeeded flag is set by any delivered batch and decides whether that final log says success or
 * failed.
 */
package net.vallara.ads.loading;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdStatus;
import net.vallara.ads.base.Tracker;
import net.vallara.common.utils.ErrorInfo;
import net.vallara.ads.core.PlacementConfig;

public abstract class BaseLoader {


    private Listener mLoadListener;
    protected PlacementConfig config;
    /**
     * -1 means no load is being timed, so the end event is logged at most once per start.
     */
    protected long startTime = -1;
    protected boolean succeeded = false;

    protected void onAdsLoaded(List<Ad> ads) {
        succeeded = true;
        if (mLoadListener != null) {
            mLoadListener.onAdsLoaded(this, ads);
        }
    }

    public void setListener(Listener loadListener) {
        mLoadListener = loadListener;
    }

    public void setConfig(PlacementConfig config) {
        this.config = config;
    }

    protected void onLoadFailed(ErrorInfo error) {
        if (startTime != -1) {
            Tracker.logEvent("AcbAds_StrategyRequest", succeeded ? "success" : "failed", Tracker.formatDuration(System.currentTimeMillis() - startTime), config, 1);
            startTime = -1;
        }
        // config must have been set through setConfig before any load ends.
        AdStatus.setLoading(config.getName(), false);
        if (mLoadListener != null) {
            mLoadListener.onLoadFailed(this, error);
        }
    }


    public enum LoadState {
        RUNNING,
        IDLE,
        DESTROYED
    }


    public interface Listener {
        void onAdsLoaded(BaseLoader loader, List<Ad> ads);

        void onLoadFailed(BaseLoader loader, ErrorInfo error);

    }
}
