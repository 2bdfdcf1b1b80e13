// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the SDK's server; never sent here.
 */
class WebRequest {
    private String host;
    private QueryStringParameters parameters;

    /** Sets the host. */
    void setHost(String host) {
        this.host = host;
    }

    /** Sets the query parameters. */
    void setQueryStringParameters(QueryStringParameters parameters) {
        this.parameters = parameters;
    }

    /** Query parameters of a request. */
    static class QueryStringParameters {
        private final Map<String, String> values = new HashMap<>();

        /** Adds a parameter as given. */
        void putUnencoded(String key, String value) {
            values.put(key, value);
        }

        /** How many parameters there are. */
        int size() {
            return values.size();
        }
    }
}
