package net.vallara.common.analytics.publisher;

import android.content.Context;

/**
 * The publisher (install source) data of the app. No attribution SDK is part of this app, so the data is always
 * the default.
 */
public class PublisherDataManager {

    /** The install's publisher data: the default. */
    public static PublisherData getPublisherData(Context context) {
        return new PublisherData();
    }

    /**
     * One install's publisher data.
     */
    public static class PublisherData {

        /** Whether this is the default data, with nothing from a publisher; always so here. */
        public boolean isDefault() {
            return true;
        }
    }
}
