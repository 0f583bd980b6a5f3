/*
 * Holds a server status code and its raw body text. The constructor maps the integer onto
 * DLServerResponseCode once, and success() then counts only the two OK values as success, so any
 * other code, including -1 or an unlisted 2xx, is a failure.
 */
package com.prirevel.ekey;

public class DLServerResponse {
    private DLServerResponseCode responseCode;
    private String jsonContent;

    DLServerResponse(int code, String content) {
        responseCode = getResponseType(code);
        jsonContent = content;
    }

    public boolean success() {
        return responseCode == DLServerResponseCode.OK || responseCode == DLServerResponseCode.OK_NO_CONTENT;
    }

    public DLServerResponseCode getResponseCode() {
        return responseCode;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    /**
     * Any code not listed here becomes UNKNOWN, for example 500 or -1. The value 1001 is not an
     * HTTP status; it is the code RestApiClient.ServerCall stores when a socket timeout occurs.
     */
    private DLServerResponseCode getResponseType(int code) {
        switch (code) {
            case 200:
                return DLServerResponseCode.OK;
            case 204:
                return DLServerResponseCode.OK_NO_CONTENT;
            case 401:
                return DLServerResponseCode.NOT_AUTHORIZED;
            case 403:
                return DLServerResponseCode.INSUFFICIENT_PERMISSIONS;
            case 404:
                return DLServerResponseCode.ENTITY_NOT_FOUND;
            case 409:
                return DLServerResponseCode.ALREADY_EXISTS;
            case 422:
                return DLServerResponseCode.MISSING_ARGUMENTS;
            case 1001:
                return DLServerResponseCode.TIME_OUT;
            default:
                return DLServerResponseCode.UNKNOWN;
        }
    }

    enum DLServerResponseCode {
        UNKNOWN,
        OK,
        OK_NO_CONTENT,
        NOT_AUTHORIZED,
        INSUFFICIENT_PERMISSIONS,
        ENTITY_NOT_FOUND,
        ALREADY_EXISTS,
        MISSING_ARGUMENTS,
        TIME_OUT,
    }
}
