/*
 * Wraps two firmware requests in RestApiClient and passes the status and body or file straight to
 * the caller. lookupFw queries FW_SERVICE_URL, while downloadFirmware uses the persisted host. Its
 * remote_uri is used as given when it contains "https", and a successful .zip path is saved into
 * the app's files directory.
 */
package com.prirevel.ekey;

import android.content.Context;

import java.io.File;

public class ServerFirmwareUpgrade {

    public static void lookupFw(Context context, final String uuid, final ServerResultHandler completion) {
        // For example, uuid "abc" yields "/Firmware/v1/abc", which is joined onto FW_SERVICE_URL.
        final String uri = String.format("/Firmware/v1/%s", uuid);
        new RestApiClient(RestApiClient.FW_SERVICE_URL).get(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String response) {
                completion.completion(responseCode, response);
            }
        });
    }

    public static void downloadFirmware(final Context context, String remote_uri, final ServerResultFileHandler completionHandler) {
        final String uri = remote_uri;
        new RestApiClient(RestApiClient.GetHost(context)).get(context, uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new ServerResultFileHandler() {
            @Override
            public void completion(int responseCode, File resultFile) {
                completionHandler.completion(responseCode, resultFile);
            }
        });
    }
}
