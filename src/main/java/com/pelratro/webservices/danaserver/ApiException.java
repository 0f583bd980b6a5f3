package com.pelratro.webservices.danaserver;

/**
 * A failed server call: the HTTP status code and the response body for a non-2xx reply, or code 0
 * when no reply came (I/O error, bad base path).
 */
public class ApiException extends Exception {
    private int code = 0;
    private String responseBody = null;

    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(int code, String responseBody) {
        super("HTTP " + code);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
