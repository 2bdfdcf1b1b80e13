/*
 * Gathers what one ad load needs (context, callback, ad slots, the size-to-slot map, custom
 * targets and the metrics flag) into one object, built through the nested Builder and read back
 * through getters. The constructor stores the list and maps by reference, so later changes the
 * caller makes to them show through the getters.
 */
package com.amazon.device.ads;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class DtbAdRequestParameters {
    private Context context;
    private DTBAdCallback callback;
    private List<AdSlot> adSlots;
    private Map<String, String> sizeSlotUUIDMap;
    private Map<String, String> customTargetMap;

    private boolean submitMetrics = true;

    public DtbAdRequestParameters(Context context, DTBAdCallback callback, List<AdSlot> adSlots, Map<String, String> sizeSlotUUIDMap,
                                  Map<String, String> customTargetMap, boolean submitMetrics) {
        this.context = context;
        this.callback = callback;
        this.adSlots = adSlots;
        this.sizeSlotUUIDMap = sizeSlotUUIDMap;
        this.customTargetMap = customTargetMap;
        this.submitMetrics = submitMetrics;
    }

    public List<AdSlot> getAdSlots() {
        return adSlots;
    }

    public DTBAdCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, String> getCustomTargetMap() {
        return customTargetMap;
    }

    public Map<String, String> getSizeSlotUUIDMap() {
        return sizeSlotUUIDMap;
    }

    public boolean isSubmitMetrics() {
        return submitMetrics;
    }

    /**
     * Each setter stores its value and returns the same Builder for chaining. Setters may be
     * called in any order, and a repeated call keeps the last value.
     */
    public static class Builder {
        private Context mContext;
        private DTBAdCallback mCallback;
        private List<AdSlot> mAdSlots;
        private Map<String, String> mSizeSlotUUIDMap;
        private Map<String, String> mCustomTargetMap;
        /**
         * This flag starts false, so a Builder whose submitMetrics is never called produces
         * parameters with metrics disabled.
         */
        private boolean mSubmitMetrics;

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        public Builder callback(DTBAdCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder adSlots(List<AdSlot> adSlots) {
            mAdSlots = adSlots;
            return this;
        }

        public Builder sizeSlotUUIDMap(Map<String, String> sizeSlotUUIDMap) {
            mSizeSlotUUIDMap = sizeSlotUUIDMap;
            return this;
        }

        public Builder customTargetMap(Map<String, String> customTargetMap) {
            mCustomTargetMap = customTargetMap;
            return this;
        }

        public Builder submitMetrics(boolean enabled) {
            mSubmitMetrics = enabled;
            return this;
        }

        /**
         * Unset fields are passed on as null or false without checks. Each call returns a new
         * instance sharing the same list and map references.
         */
        public DtbAdRequestParameters create() {
            return new DtbAdRequestParameters(mContext, mCallback, mAdSlots, mSizeSlotUUIDMap, mCustomTargetMap, mSubmitMetrics);
        }
    }

}
