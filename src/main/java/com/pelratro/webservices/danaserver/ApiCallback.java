/*
 * Receives the outcome of one asynchronous call as either onFailure or onSuccess, with status and
 * headers, plus progress notices; ApiClient passes status 0 and null headers when no reply came.
 */
package com.pelratro.webservices.danaserver;

import java.util.List;
import java.util.Map;

/**
 * Callback for an asynchronous server call.
 */
public interface ApiCallback<T> {
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
