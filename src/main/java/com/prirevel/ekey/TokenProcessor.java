package com.prirevel.ekey;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Builds the value of the Authorization header that RestApiClient sends as given.
 */
public class TokenProcessor {

    // "Bearer <token>"; null when there is no token, so the header is left out.
    public static String getAuthenticationToken(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        return "Bearer " + accessToken;
    }

    // "Basic base64(user:password)".
    public static String getAuthenticationToken(String user, String password) throws UnsupportedEncodingException {
        byte[] credentials = (user + ":" + password).getBytes("UTF-8");
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
