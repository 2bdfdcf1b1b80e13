/*
 * Loads ads for a placement from two tiers of vendor requests. startLoad fills primaryQueue and
 * secondaryQueue with one VendorLoadTask per requested load count, each with a matching LoadSlot
 * in pendingSlots, then runs the primary tier first. Each result is stored in its slot and passed
 * through dispatchSlot, which can hold a primary result back for the temp inventory time so
 * batches reach onAdsLoaded in slot order. The secondary tier starts when the primary queue
 * empties, and once both are empty onAllLoaded ends the load with the last error seen.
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
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;
import net.vallara.ads.common.utils.ConfigReader;
import net.vallara.ads.pool.config.LoadStrategy;

public class InventoryLoader extends BaseLoader {

    TaskQueue primaryQueue;  // first priority
    TaskQueue secondaryQueue;  // second priority

    private LoadStrategy loadStrategy;
    private int poolSize;
    private List<LoadSlot> pendingSlots;
    private String strategyName;
    private LoadState state;
    ErrorInfo lastError;


    public InventoryLoader(LoadStrategy loadStrategy) {
        this.loadStrategy = loadStrategy;
        state = LoadState.IDLE;
        primaryQueue = new TaskQueue(1, false);
        secondaryQueue = new TaskQueue(1, false);
        pendingSlots = new ArrayList<LoadSlot>();
    }

    /**
     * Cancels what is still pending in the queue, then builds one task and one slot per load count
     * of each request, in list order. For example, a request with load count 3 adds three tasks
     * and three slots; that slot order is the order dispatchSlot keeps.
     */
    private synchronized void fillQueue(Context context, TaskQueue queue, boolean isFirstQueue) {
        queue.cancelPending();
        List<VendorRequest> requests;
        if (isFirstQueue) {
            requests = loadStrategy.getPrimaryVendors();
        } else {
            requests = loadStrategy.getSecondaryVendors();
        }
        for (final VendorRequest request : requests) {
            for (int i = 0; i < request.getLoadCount(); ++i) {
                final VendorLoadTask task = new VendorLoadTask(context, request);
                final LoadSlot slot = new LoadSlot(request.getName());
                pendingSlots.add(slot);
                task.setCallback(new VendorLoadTask.Callback() {
                    // self lets the debug delay call onResult again on this same callback, where
                    // delayed is already true so the second call passes through.
                    VendorLoadTask.Callback self = this;
                    boolean delayed = false;

                    @Override
                    public void onResult(List<Ad> ads, ErrorInfo error) {
                        // For auto test use only
                        if (Logger.isDebugMode()) {
                            // In debug mode, an autoTestNetworkDelay above zero in the request
                            // config postpones handling once by that many milliseconds.
                            int delay = ConfigReader.getInt(request.getConfig(), 0, new String[]{"autoTestNetworkDelay"});
                            if (delay > 0 && !delayed) {
                                delayed = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        self.onResult(ads, error);
                                    }
                                }, delay);
                                return;
                            }
                        }

                        // A null or empty list counts as a failure, so the slot keeps the error
                        // and its ads stay null.
                        if (ads != null && ads.size() != 0) {
                            slot.ads = ads;
                            dispatchSlot(slot, isFirstQueue);
                        } else {
                            slot.error = error;
                            dispatchSlot(slot, isFirstQueue);
                        }
                        if (error != null) {
                            lastError = error;
                        }
                        // The secondary tier starts only after the primary queue reports no tasks,
                        // so it runs after the last primary result.
                        if (isFirstQueue && primaryQueue.size() == 0 && secondaryQueue.size() != 0) {
                            secondaryQueue.start();
                        }
                        // With both queues empty no task is left, and the load ends here whether
                        // or not any ads arrived.
                        if (secondaryQueue.size() == 0 && primaryQueue.size() == 0) {
                            onAllLoaded();
                        }
                    }
                });
                queue.add(task);
            }
        }
    }

    /**
     * Takes the slot out of the pending order and forwards its ads if it has any; a slot without
     * ads is only logged.
     */
    private void handleSlot(LoadSlot slot) {
        pendingSlots.remove(slot);
        if (slot.ads != null && slot.ads.size() > 0) {
            if (Logger.isDebugMode()) {
                Logger.log("load Ad(" + slot.slotName + ") : " + slot.ads);
            }
            onAdsLoaded(slot.ads);
        } else if (Logger.isDebugMode()) {
            Logger.log("load Ad(" + slot.slotName + ") fail : " + slot.error);
        }
    }

    // Ads of a slot that is not first in line are held back for the temp inventory time so results keep slot order
    final void dispatchSlot(final LoadSlot slot, boolean isFirstQueue) {
        final int delayMs = loadStrategy.getTempInventoryTime();

        // Secondary results, a pool size of 1 or less, or a non-positive delay skip ordering and
        // are handled at once.
        if (!isFirstQueue || poolSize <= 1 || delayMs <= 0) {
            handleSlot(slot);
        } else {
            // The head slot or a failed slot flushes now. For example, with A, B and C pending, B
            // returns ads first and waits; when A returns, A is handled and B follows at once,
            // while C without ads stops the loop.
            if (slot == pendingSlots.get(0) || slot.ads == null) {
                flushReadySlots(slot);
            } else {
                // Otherwise the slot waits up to delayMs; if the slots before it fill first,
                // flushReadySlots handles it and removes this pending run.
                slot.delayHandler = new Handler();
                slot.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flushReadySlots(slot);
                    }
                }, delayMs);
                if (Logger.isDebugMode()) {
                    Logger.log("delay tempInventoryTime " + delayMs + "ms load Ad(" + slot.slotName + ") : " + slot.ads);
                }
            }
        }
    }

    /**
     * Handles the given slot, then drains the head of pendingSlots while each head already has
     * ads. It cancels the delay of each slot drained this way so that slot is not handled a second
     * time.
     */
    private void flushReadySlots(LoadSlot slot) {
        handleSlot(slot);
        while (pendingSlots.size() > 0) {
            LoadSlot loadSlot = pendingSlots.get(0);
            if (loadSlot.ads == null || loadSlot.ads.size() <= 0) {
                break;
            }
            handleSlot(loadSlot);
            if (loadSlot.delayHandler != null) {
                loadSlot.delayHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * The end is always reported through onLoadFailed, even after ads were loaded; lastError is
     * null when no task failed.
     */
    final void onAllLoaded() {
        if (Logger.isDebugMode()) {
            Logger.debug("AcdAd-Test", "adLoadFinish : " + lastError);
        }
        state = LoadState.IDLE;
        onLoadFailed(lastError);
    }

    /**
     * Only pending tasks are cancelled; if the queues still report tasks, state stays RUNNING and
     * those tasks' callbacks end the load.
     */
    public void cancelPendingTasks() {
        Logger.debug("AcdAd-Test", "cleanPendingTask");
        secondaryQueue.cancelPending();
        primaryQueue.cancelPending();
        if (secondaryQueue.size() == 0 && primaryQueue.size() == 0) {
            state = LoadState.IDLE;
        }
    }


    public void startLoad(final Context context) {
        if (getState() == LoadState.DESTROYED) {
            return;
        }
        // Only an IDLE loader starts, so a call during a running load is ignored.
        if (getState() != LoadState.IDLE) {
            return;
        }
        Tracker.logEvent("AcbAds_StrategyRequest", strategyName, null, config, 1);
        AdStatus.setLoading(config.getName(), true);
        startTime = System.currentTimeMillis();
        succeeded = false;
        lastError = null;
        // poolSize is read on each start; it caps concurrent primary tasks, and a value above 1
        // turns on slot ordering.
        poolSize = loadStrategy.getPoolSize();
        pendingSlots.clear();
        if (!loadStrategy.getPrimaryVendors().isEmpty()) {
            primaryQueue.setMaxConcurrent(poolSize);
            fillQueue(context, primaryQueue, true);
        }
        if (!loadStrategy.getSecondaryVendors().isEmpty()) {
            fillQueue(context, secondaryQueue, false);
        }
        if (primaryQueue.size() != 0) {
            primaryQueue.start();
            state = LoadState.RUNNING;
        } else if (secondaryQueue.size() != 0) {
            secondaryQueue.start();
            state = LoadState.RUNNING;
        } else {
            state = LoadState.IDLE;
            // With no task to run, the failure is posted to a Handler, so the listener hears of it
            // after startLoad returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFailed(new ErrorInfo(-1, "No load task started"));
                }
            });
        }
    }


    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public void setLoadStrategy(LoadStrategy loadStrategy) {
        this.loadStrategy = loadStrategy;
    }

    /**
     * Sets DESTROYED, which makes startLoad return at once.
     */
    public void destroy() {
        primaryQueue.destroy();
        secondaryQueue.destroy();
        state = LoadState.DESTROYED;
    }

    public LoadState getState() {
        return state;
    }


    /**
     * Holds one task's outcome in request order: its ads when it loaded some, otherwise its error,
     * plus the Handler of its delay if dispatchSlot held it back.
     */
    class LoadSlot {
        Handler delayHandler;
        String slotName;
        List<Ad> ads;
        ErrorInfo error;

        public LoadSlot(String slotName) {
            this.slotName = slotName;
        }
    }


}
