/*
 * Exposes the HttpRequest.Method constants under another class name. POST here is the same enum
 * object, so == comparisons with HttpRequest.Method.POST hold.
 */
package com.tormerio.commons.connection.http.request;

import com.tormerio.commons.connection.http.HttpRequest;

/**
 * The HTTP methods under the names the autopilot uploaders use; each is an HttpRequest.Method.
 */
public final class HttpMethod {
    /** HttpRequest.Method.POST. */
    public static final HttpRequest.Method POST = HttpRequest.Method.POST;

    private HttpMethod() {
    }
}
