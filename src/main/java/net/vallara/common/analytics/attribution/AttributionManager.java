/*
 * Gives callers a fixed, empty attribution record, so code that reads attribution runs unchanged.
 * getAttributionData builds a new AttributionData on each call, and every getter returns a
 * constant. The channel, media source and campaign fields are empty strings, the age range is
 * "unknown", and each enum gives its single UNKNOWN value.
 */
package net.vallara.common.analytics.attribution;

import android.content.Context;

import org.json.JSONObject;

/**
 * Attribution data of the install. No attribution SDK is part of this app, so there is never any data: every
 * value is the "unknown" default and no result is expected.
 */
public class AttributionManager {

    /** The user's gender as attributed. */
    public enum Gender {
        UNKNOWN
    }

    /** The attribution status of the install. */
    public enum Status {
        UNKNOWN
    }

    /** The install's attribution data: the defaults, as no attribution SDK is present. */
    public static AttributionData getAttributionData(Context context) {
        // The context is not read. Each call returns a new object, though every such object
        // answers the same.
        return new AttributionData();
    }

    /**
     * One install's attribution values.
     */
    public static class AttributionData {

        /** Whether an attribution result is still expected; never, without an attribution SDK. */
        public boolean isAvailable() {
            // A caller waiting for a result can stop at once, since this is false from the first
            // call.
            return false;
        }

        /** The values as JSON: none. */
        public JSONObject toJson() {
            // Returns a new, empty JSONObject on each call, so a caller may add to it without
            // touching any other result.
            return new JSONObject();
        }

        /** The store or channel the app was downloaded from; empty when unknown. */
        public String getDownloadChannel() {
            return "";
        }

        /** The attributed gender. */
        public Gender getGender() {
            return Gender.UNKNOWN;
        }

        /** The attribution status. */
        public Status getStatus() {
            return Status.UNKNOWN;
        }

        /** The attributed age range, such as "18-24" or "65+"; "unknown" when unknown. */
        public String getAgeRange() {
            return "unknown";
        }

        /** The media source of the install; empty when unknown. */
        public String getMediaSource() {
            return "";
        }

        /** The campaign of the install; empty when unknown. */
        public String getCampaign() {
            return "";
        }

        /** The campaign id of the install; empty when unknown. */
        public String getCampaignId() {
            return "";
        }
    }
}
