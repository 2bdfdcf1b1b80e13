/*
 * Supplies a constant publisher record. getPublisherData makes a new PublisherData whose
 * isDefault() is true and whose install mode is ORGANIC, and whose source, campaign and ad fields
 * are all empty strings. The context is never read, so the result is the same on every call.
 */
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
            // Always true here, so a caller that tests this first takes its path for having no
            // publisher data.
            return true;
        }

        /** How the app was installed: organic with the default data. */
        public InstallMode getInstallMode() {
            // Fixed to ORGANIC, which matches isDefault() being true: with no publisher data there
            // is no ad to credit the install to.
            return InstallMode.ORGANIC;
        }

        /** The publisher's media source; empty with the default data. */
        public String getMediaSource() {
            return "";
        }

        /** The publisher's campaign; empty with the default data. */
        public String getCampaign() {
            return "";
        }

        /** The publisher's ad set; empty with the default data. */
        public String getAdSet() {
            return "";
        }

        /** The publisher's ad set id; empty with the default data. */
        public String getAdSetId() {
            return "";
        }

        /** The publisher's ad id; empty with the default data. */
        public String getAdId() {
            return "";
        }
    }

    /** How an install came: by itself, or through a publisher's ad. */
    public enum InstallMode {
        ORGANIC, NON_ORGANIC
    }
}
