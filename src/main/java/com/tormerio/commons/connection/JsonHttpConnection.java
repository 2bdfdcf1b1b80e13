/*
 * An HttpConnection whose body is fixed at construction from the JSON object's text, so later
 * changes to the object are not sent.
 */
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.http.HttpRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * An HttpConnection whose request body is a JSON object, sent as application/json in UTF-8.
 */
public class JsonHttpConnection extends HttpConnection {

    /**
     * Sends the given JSON object to the URL with the given method.
     */
    public JsonHttpConnection(String url, HttpRequest.Method method, JSONObject json) {
        super(url, method);
        // The UTF-8 bytes match the declared charset, and these bytes are what encryption and
        // signing later work on.
        setBody(json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
