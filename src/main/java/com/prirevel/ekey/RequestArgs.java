/*
 * Holds the fields of one server request; the header and parameter maps are stored as the same
 * references the caller passed.
 */
package com.prirevel.ekey;

import android.content.Context;

import java.util.HashMap;

/**
 * One request for RestApiClient.ServerCall. The context is only set for file downloads.
 */
class RequestArgs {
    Context context;
    String uri;
    String method;
    HashMap<String, String> headers;
    HashMap<String, String> params;

    RequestArgs(String uri, String method, HashMap<String, String> headers, HashMap<String, String> params) {
        // Delegates with a null context, for requests whose answer is text rather than a
        // downloaded file.
        this(null, uri, method, headers, params);
    }

    RequestArgs(Context context, String uri, String method, HashMap<String, String> headers, HashMap<String, String> params) {
        this.context = context;
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.params = params;
    }
}
