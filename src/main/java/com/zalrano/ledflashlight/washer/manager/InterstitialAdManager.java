/*
 * Keeps a queue of loaded interstitial ads and decides when to show one: after a delay set up by
 * scheduleShow, or when the app closes. checkAds loads an ad only when remote config and the
 * stored user setting allow it. scheduleShow posts a prepare step, the show and a final step on
 * one handler. onExit shows an ad no more often than a configured interval. A home-key watcher,
 * registered by scheduleShow, drops those posts and the pending and inProgress flags when the user
 * leaves.
 */
package com.zalrano.ledflashlight.washer.manager;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.app.framework.HSApplication;
import android.os.Handler;

import com.bravoria.call.HomeKeyWatcher;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.MyApplication;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.FullAdActivity;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.nativead.PlacementLoader;
import net.vallara.common.utils.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdManager {

    /**
     * Compared by ordinal against the stored preference and the config value (ALWAYS 0, NEW_USER
     * 1, NEVER 2), so reordering the constants changes what saved values mean.
     */
    public enum ShowType {ALWAYS, NEW_USER, NEVER}

    private static InterstitialAdManager instance;

    private Preferences prefs;

    private InterstitialListener callback;
    private boolean pending = false;
    private boolean inProgress = false;
    private HomeKeyWatcher homeKeyWatcher;
    private Handler handler;

    /**
     * Filled by loadAd and drained one ad at a time from the front by showAd.
     */
    private List<net.vallara.ads.base.InterstitialAd> adQueue = new ArrayList<>();
    private net.vallara.ads.interstitialad.InterstitialAdLoader.Listener adListener = new net.vallara.ads.interstitialad.InterstitialAdLoader.Listener() {};

    private InterstitialAdManager() {
        init();
    }

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * Returns false and does nothing when the queue is empty. Otherwise the ad is removed from the
     * queue before it is shown, so it is not offered twice.
     */
    private boolean showAd() {
        boolean shown = false;
        if (adQueue.size() > 0) {
            final net.vallara.ads.base.InterstitialAd ad = adQueue.remove(0);
            ad.setListener(new net.vallara.ads.base.InterstitialAd.Listener() {
                @Override
                public void onAdShown() {

                }

                @Override
                public void onAdClosed() {
                    inProgress = false;
                    if (callback != null) {
                        callback.onAdDismissed();
                    }
                }

                @Override
                public void onAdFailedToShow() {
                    inProgress = false;
                    // A failed ad is destroyed, and the callback is not told.
                    ad.destroy();
                }
            });
            ad.show();
            shown = true;
        }
        return shown;
    }

    private void init() {
        prefs = Preferences.get(HSApplication.getAppContext());
        // Handler() binds to the looper of the thread that first calls getInstance, so that thread
        // needs a looper; all delayed show steps run there.
        handler = new Handler();
        homeKeyWatcher = new HomeKeyWatcher(HSApplication.getAppContext());
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                // Pressing home drops both flags and every queued post, then tells the callback
                // the screen changed.
                resetFlags();
                cancelDelayed();
                if (callback != null) {
                    callback.onScreenChanged(true);
                }
            }

            @Override
            public void onRecentAppsPressed() {
                // The recent-apps key clears only pending and leaves inProgress as it was.
                pending = false;
                cancelDelayed();
            }
        });
    }

    private void clearAds() {
        if (adQueue.size() > 0) {
            for (net.vallara.ads.base.InterstitialAd ad : adQueue) {
                ad.destroy();
            }
            adQueue.clear();
        }
    }

    /**
     * Storing any value makes isNewUserConfig true; shouldShowAds then compares the value by
     * ordinal.
     */
    public void setNewUserConfig(int type) {
        prefs.putInt("PREF_KEY_NEW_USER_CONFIG", type);
    }

    public void setCallback(InterstitialListener callback) {
        this.callback = callback;
    }

    public void scheduleShow(Runnable prepareAction, Runnable finalAction) {
        pending = true;
        inProgress = true;
        homeKeyWatcher.register();
        // Posted rather than run, so prepareAction runs on the handler's thread after scheduleShow
        // returns.
        handler.post(prepareAction);

        // With the default of 2.0 seconds the ad is shown at 2000 ms and finalAction runs at 2500
        // ms; cancelDelayed removes all three posts.
        float holdingTime = ConfigStore.getFloat(2.0f, new String[]{"Application", "Interstitial", "HoldingTime"});
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        };
        handler.postDelayed(showRunnable, (long) (holdingTime * 1000));
        handler.postDelayed(finalAction, (long) ((holdingTime + 0.5) * 1000));
    }

    public boolean shouldShowOnEnter() {
        boolean config = ConfigStore.getBoolean(false, new String[]{"Application", "Interstitial", "ShowWhen", "Enter"});
        return config;
    }

    public boolean shouldShowOnExit() {
        boolean config = ConfigStore.getBoolean(false, new String[]{"Application", "Interstitial", "ShowWhen", "Exit"});
        return config;
    }

    public boolean shouldShowAds() {
        // No ad is shown until setNewUserConfig has stored a value, whatever the config says.
        if (!isNewUserConfig()) {
            return false;
        }
        boolean result = false;
        int showTypeOld = prefs.getInt("PREF_KEY_NEW_USER_CONFIG", ShowType.NEVER.ordinal());
        int showTypeCurr = ConfigStore.getInt(ShowType.NEVER.ordinal(), new String[]{"Application", "Interstitial", "ShowType"});

        // ALWAYS shows. NEW_USER shows only if the stored value is not NEVER: stored 1 with config
        // 1 gives true, stored 2 with config 1 gives false. NEVER or any unknown value gives
        // false.
        if (showTypeCurr == ShowType.ALWAYS.ordinal()) {
            result = true;
        } else if (showTypeCurr == ShowType.NEW_USER.ordinal()) {
            if (showTypeOld != ShowType.NEVER.ordinal()) {
                result = true;
            }
        }
        return result;
    }

    public void onExit() {
        Logger.info("Mgr", "onReceive showInterstitialWhenExit size " + queueSize());
        long lastShowTime = prefs.getLong("PREF_KEY_EXIT_AD_LAST_SHOW_TIME", 0L);
        long now = System.currentTimeMillis();
        int interval = ConfigStore.getInt(0, new String[]{"Application", "Interstitial", "ExitAdShowIntervalMinute"});
        // The config gives minutes. With the default 0 the gap is 0 ms, so the check passes unless
        // the clock has gone back; 30 gives 1,800,000 ms.
        long preTime = interval * 60 * 1000;
        if ((now - lastShowTime < preTime)) {
            return;
        }
        EventLogger.logEvent("AppCloseAD_Need_Show");
        boolean hasShow = showAd();
        // The time is saved only when an ad was actually queued, so an empty queue does not start
        // a new interval.
        if (hasShow) {
            prefs.putLong("PREF_KEY_EXIT_AD_LAST_SHOW_TIME", now);
        }
    }

    public void reset() {
        resetFlags();
        callback = null;
        clearAds();
        homeKeyWatcher.unregister();
        cancelDelayed();
    }

    public void checkAds() {
        if (!shouldShowAds()) {
            Logger.info("Mgr", "onReceive !shouldDisplayAds ");
            return;
        }

        if (!shouldShowOnEnter() && !shouldShowOnExit()) {
            Logger.info("Mgr", "onReceive !showWhenEnter() && !showWhenExit() ");
            return;
        }
        // A load is requested only when nothing is queued, so repeated calls do not stack up ads.
        if (adQueue.isEmpty()) {
            loadAd();
        }
    }

    /** Queues an ad of the "Interstitial" placement, shown full-screen by the ads framework. */
    private void loadAd() {
        // Requests one ad and wraps each returned item. The wrapper's show() opens the full-screen
        // activity, reports onAdClosed from the runnable it passes, and reports onAdShown right
        // after launching. The wrapper reads its listener at show time, so showAd must set one
        // first, which it does. Load failures leave the queue unchanged.
        AdsManager.createLoader("Interstitial").load(1, new PlacementLoader.PlacementCallback() {
            @Override
            public void onSuccess(PlacementLoader loader, List<AdItem> ads) {
                for (final AdItem item : ads) {
                    adQueue.add(new InterstitialAd(item.getVendorRequest()) {
                        @Override
                        public void show() {
                            final InterstitialAd.Listener listener = getListener();
                            FullAdActivity.show(HSApplication.getAppContext(), item, new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdClosed();
                                }
                            });
                            listener.onAdShown();
                        }
                    });
                }
            }

            @Override
            public void onFailure(PlacementLoader loader, ErrorInfo error) {
            }
        });
    }

    public void releaseAll() {
        clearAds();
    }

    public void resetFlags() {
        inProgress = false;
        pending = false;
    }

    public void cancelDelayed() {
        // Passing null removes every callback and message on this handler, including all posts
        // from scheduleShow.
        handler.removeCallbacksAndMessages(null);
    }

    public int queueSize() {
        return adQueue.size();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isNewUserConfig() {
        if (prefs.contains("PREF_KEY_NEW_USER_CONFIG")) {
            return true;
        } else {
            return false;
        }
    }

    public interface InterstitialListener {
        void onAdDismissed();

        /**
         * The home-key path passes true.
         */
        void onScreenChanged(boolean toolbar);
    }
}
