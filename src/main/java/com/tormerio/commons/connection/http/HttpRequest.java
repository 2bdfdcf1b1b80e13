/*
 * Only a namespace for the Method enum; the private constructor prevents instances.
 */
package com.tormerio.commons.connection.http;

/**
 * Names the HTTP methods that an HttpConnection can send.
 */
public final class HttpRequest {

    /**
     * An HTTP method; its name is the one sent on the wire.
     */
    public enum Method {
        /**
         * POST is the only constant, so every connection sends a POST.
         */
        POST
    }

    private HttpRequest() {
    }
}
