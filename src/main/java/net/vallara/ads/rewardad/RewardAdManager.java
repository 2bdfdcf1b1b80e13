/*
 * Process-wide entry point that sets up rewarded-ad placements. It owns the RewardAdCache and, on
 * the first init call, hooks it to two triggers: a config change from ConfigFacade and a local
 * country-code-changed broadcast. Either trigger calls refreshAds so cached placements follow the
 * new config. init is synchronized and guarded by a flag, so repeated calls register nothing more.
 */
package net.vallara.ads.rewardad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.vallara.ads.base.config.ConfigFacade;
import com.tormerio.commons.utils.Logger;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class RewardAdManager {
    private static RewardAdManager instance;

    /**
     * Created with the manager and never replaced, so both refresh triggers act on the same cache.
     */
    private RewardAdCache rewardAdCache = new RewardAdCache();

    private boolean initialized;
    private CountryCodeReceiver countryReceiver;

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     */
    public static RewardAdManager getInstance() {
        if (instance == null) {
            synchronized (RewardAdManager.class) {
                if (instance == null) {
                    instance = new RewardAdManager();
                }
            }
        }
        return instance;
    }

    private RewardAdManager() {
    }

    public synchronized void init(Application application) {
        // The flag is set before registering, and nothing is unregistered later, so the listeners
        // live as long as the process.
        if (!initialized) {
            Logger.info("AcbAdsInit", "AcbRewardAdManager  init ");
            initialized = true;
            // If ConfigFacade has no provider, this registration does nothing and only
            // country-code broadcasts trigger a refresh.
            ConfigFacade.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    rewardAdCache.refreshAds();
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
            countryReceiver = new CountryCodeReceiver();
            // Registered on the application context so the receiver is not tied to a short-lived
            // Activity.
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(countryReceiver, filter);
            Logger.info("AcbAdsInit", "AcbRewardAdManager  init  end");
        }
    }

    /**
     * The intent's content is ignored; any matching broadcast simply reloads placement configs.
     */
    class CountryCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            rewardAdCache.refreshAds();
        }
    }


}
