/*
 * Runs rounds of vendor loads that try to beat the best CPM already in the pool. startLoad records
 * that CPM as maxCpm and, if the first listed vendor is priced above it, schedules the first round
 * after the start delay. Each round queues a VendorLoadTask for every vendor priced above maxCpm,
 * and a result with ads cancels the round's pending tasks. onRoundFinished then either ends the
 * load through onLoadFailed or schedules another round. stopLoad, destroy and repeated startLoad
 * calls adjust the shared dispatcher, delayTimer, maxCpm and stopped flag while a load runs.
 */
package net.vallara.ads.loading;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdStatus;
import net.vallara.ads.base.Tracker;
import net.vallara.ads.base.VendorRequest;
import net.vallara.ads.common.task.TaskQueue;
import net.vallara.common.task.TaskTimer;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;
import net.vallara.ads.pool.config.LoadStrategy;
import net.vallara.ads.pool.config.PreemptionConfig;

public class PreemptionLoader extends BaseLoader {

    private Context context;
    private TaskQueue dispatcher;
    /**
     * Rounds started since the last startLoad, compared against getMaxRounds.
     */
    private int round;
    /**
     * Price bar: only vendors with a CPM strictly above it are requested.
     */
    private float maxCpm;
    /**
     * True before startLoad and after stopLoad; it keeps further rounds from being scheduled.
     */
    private boolean stopped;

    private TaskTimer delayTimer;
    private ErrorInfo lastError;
    private LoadStrategy poolConfig;
    private PreemptionConfig preemptionConfig;
    private LoadState state;


    public PreemptionLoader(Context context, LoadStrategy config, PreemptionConfig preemptionConfig) {
        this.context = context;
        dispatcher = new TaskQueue(1);

        poolConfig = config;
        this.preemptionConfig = preemptionConfig;
        state = LoadState.IDLE;
        stopped = true;
    }

    /**
     * Arms delayTimer to run startRound after ms milliseconds. Only one timer is expected: an
     * existing one fails an assertion in debug mode and is cancelled otherwise. The field is
     * cleared once startRound has run.
     */
    private void scheduleRound(int ms) {
        if (delayTimer != null) {
            if (Logger.isDebugMode()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            }
            delayTimer.cancel();
        }
        Logger.debug(getClass().getName(), "delyStartPreemptionRound in " + ms + "ms");
        delayTimer = new TaskTimer();
        delayTimer.startDelayed(new Runnable() {
            @Override
            public void run() {
                startRound();
                delayTimer = null;
            }
        }, ms);
    }

    /**
     * Returns the highest CPM in the list, or 0 for null or empty; for example, CPMs 1.5 and 2.0
     * give 2.0.
     */
    private float maxCpmOf(List<Ad> ads) {
        float maxCpm = 0;
        if (ads != null) {
            for (final Ad ad : ads) {
                maxCpm = Math.max(ad.getCpm(), maxCpm);
            }
        }
        return maxCpm;
    }

    private void onRoundFinished(List<Ad> ads) {
        Logger.debug(getClass().getName(), "onRoundFinished");
        if (ads != null && ads.size() > 0) {
            onAdsLoaded(ads);
        }
        // The load ends when the rounds are used up or the batch reaches the first vendor's CPM.
        // Because round is counted when a round starts, a max of 3 ends the load after the third
        // round. Otherwise the next round waits getRoundInterval seconds, converted to
        // milliseconds here.
        if (preemptionConfig == null || round >= preemptionConfig.getMaxRounds() || maxCpmOf(ads) >= firstAdCpm()) {
            onLoadFailed(lastError);
        } else if (stopped) {
            onLoadFailed(lastError);
        } else {
            scheduleRound(preemptionConfig.getRoundInterval() * 1000);
        }
    }

    /**
     * Returns the CPM of the first primary vendor, or of the first secondary vendor when the
     * primary list is null or empty, else 0; startLoad and onRoundFinished use it as the target
     * price.
     */
    private float firstAdCpm() {
        float cpm = 0;
        if (poolConfig != null) {
            List<VendorRequest> vendors = poolConfig.getPrimaryVendors();
            if (vendors != null && vendors.size() > 0) {
                cpm = vendors.get(0).getCpm();
            } else {
                vendors = poolConfig.getSecondaryVendors();
                if (vendors != null && vendors.size() > 0) {
                    cpm = vendors.get(0).getCpm();
                }
            }
        }
        return cpm;
    }

    /**
     * Runs from the timer and re-checks the configs, since updateConfig may have replaced them
     * while the timer waited.
     */
    private void startRound() {
        if (preemptionConfig == null || !preemptionConfig.isEnabled()) {
            Logger.debug(getClass().getName(), "PreemptionConfig is null or is disabled");
            onLoadFailed(new ErrorInfo(-1, "PreemptionConfig is null or is disabled"));
        } else if (stopped) {
            if (Logger.isDebugMode()) {
                throw new AssertionError("should not be stopped");
            }
            onLoadFailed(new ErrorInfo(-1, "StopLoad has been called"));
        } else {
            List<VendorRequest> vendors = new ArrayList<VendorRequest>();
            if (poolConfig == null) {
                Logger.debug(getClass().getName(), "PoolConfig is null");
                onLoadFailed(new ErrorInfo(-1, "PoolConfig is null"));
                return;
            }

            // The round is counted before vendors are filtered, so a round that starts no task
            // still counts.
            round++;
            Logger.debug(getClass().getName(), "Start one round : " + round);
            if (poolConfig.getPrimaryVendors() != null) {
                vendors.addAll(poolConfig.getPrimaryVendors());
            }
            if (poolConfig.getSecondaryVendors() != null) {
                vendors.addAll(poolConfig.getSecondaryVendors());
            }
            // Primary vendors are queued before secondary ones, each only if priced strictly above
            // maxCpm; for example, maxCpm 2.0 skips a vendor at 2.0.
            for (final VendorRequest vendorRequest : vendors) {
                if (vendorRequest.getCpm() > maxCpm) {
                    VendorLoadTask loadTask = new VendorLoadTask(context, vendorRequest);
                    loadTask.setCallback(new VendorLoadTask.Callback() {
                        @Override
                        public void onResult(List<Ad> ads, ErrorInfo error) {
                            // lastError keeps the most recent error across all rounds of this
                            // load.
                            if (error != null) {
                                lastError = error;
                            }
                            if (ads != null && ads.size() != 0) {
                                // Ads arrived, so the tasks still pending are dropped and this
                                // batch closes the round.
                                dispatcher.cancelPending();
                                if (Logger.isDebugMode() && dispatcher.size() != 0) {
                                    throw new AssertionError("Dispatcher should be empty now");
                                }
                            }

                            // The round ends once the dispatcher reports no tasks, either after
                            // the last result or right after the cancel above.
                            if (dispatcher.size() == 0) {
                                onRoundFinished(ads);
                            }

                        }
                    });
                    dispatcher.add(loadTask);
                }
            }
            // No vendor beats maxCpm; the end is posted to a Handler instead of being reported
            // inline.
            if (dispatcher.size() == 0) {
                Logger.debug(getClass().getName(), "No load task started");
                state = LoadState.IDLE;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFailed(new ErrorInfo(-1, "No load task started"));
                    }
                });
            }
        }
    }


    /**
     * Cancels pending tasks and the round timer and sets stopped, so no new round starts. If the
     * dispatcher still reports a task, that task's result ends the load through onRoundFinished.
     * Otherwise the end is reported here, and only when a load was running.
     */
    public void stopLoad() {
        Logger.debug(getClass().getName(), "stopLoad");
        dispatcher.cancelPending();
        stopped = true;
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        if (dispatcher.size() == 0) {
            // No task is left to end the load, so its end is reported here.
            if (state == LoadState.RUNNING) {
                onLoadFailed(lastError);
            }
            state = LoadState.IDLE;
        }
    }


    /**
     * From IDLE a new load starts. While the next round waits on delayTimer, only maxCpm changes,
     * so the coming round uses the new bar. While a round runs, maxCpm changes only for later
     * rounds, because the current round's tasks are already chosen.
     */
    public void startLoad(float maxCpmInPool) {
        Logger.debug(getClass().getName(), "startLoad is called with maxCPMInPool = " + maxCpmInPool);
        if (getState() == LoadState.DESTROYED) {
            return;
        }
        if (getState() == LoadState.IDLE) {
            if (Logger.isDebugMode()) {
                if (dispatcher.size() != 0) {
                    throw new AssertionError("Dispatcher should be empty when status is Idle");
                }
                if (delayTimer != null) {
                    throw new AssertionError("DelayStartRoundTimer when status is Idle");
                }
            }

            // Tracking begins before the checks below, so every path afterwards, including an
            // early rejection, is closed by onLoadFailed.
            Tracker.logEvent("AcbAds_StrategyRequest", "preemption", null, this.config, 1);
            AdStatus.setLoading(config.getName(), true);
            startTime = System.currentTimeMillis();
            succeeded = false;
            lastError = null;

            round = 0;
            stopped = false;
            maxCpm = maxCpmInPool;
            if (preemptionConfig == null || !preemptionConfig.isEnabled()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFailed(new ErrorInfo(-1, "PreemptionConfig is null or is disabled"));
                    }
                });
            } else if (firstAdCpm() > maxCpm) {
                state = LoadState.RUNNING;
                // The start delay goes to scheduleRound as milliseconds unchanged, while the round
                // interval is multiplied by 1000.
                scheduleRound(preemptionConfig.getStartDelay());
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFailed(null);
                    }
                });
            }

        } else if (delayTimer != null) {
            if (Logger.isDebugMode() && dispatcher.size() != 0) {
                throw new AssertionError("Dispatcher should be empty when delaying start round");
            }
            maxCpm = maxCpmInPool;
        } else {
            // While tasks are in flight the bar is expected only to fall; a rise is logged as an
            // error but still applied.
            if (maxCpmInPool > maxCpm && dispatcher.size() != 0) {
                Logger.error(getClass().getName(), "new minCPM > currentMaxCPMInPool, this should not happen");
            }
            maxCpm = maxCpmInPool;
        }
    }


    /**
     * New configs take effect at the next round or check; tasks already queued keep their
     * requests.
     */
    public void updateConfig(LoadStrategy poolConfig, PreemptionConfig preemptionConfig) {
        this.poolConfig = poolConfig;
        this.preemptionConfig = preemptionConfig;
    }

    /**
     * Every end path passes through here, so state is IDLE before the listener is told.
     */
    @Override
    protected void onLoadFailed(ErrorInfo error) {
        Logger.debug(getClass().getName(), "onAdLoadFinished : " + (error == null ? null : error.getMessage()));
        state = LoadState.IDLE;
        super.onLoadFailed(error);
    }


    public LoadState getState() {
        return state;
    }


    /**
     * Sets DESTROYED, so later startLoad calls return at once, and stops the dispatcher and any
     * waiting round.
     */
    public void destroy() {
        state = LoadState.DESTROYED;
        dispatcher.destroy();
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }
}
