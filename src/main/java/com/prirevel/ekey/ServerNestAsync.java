/*
 * Requests the same "/harmony/v2/locks/{id}/url" path as ServerHarmonyAsync, on the persisted host
 * with the stored token. It forwards the status and body unchanged.
 */
package com.prirevel.ekey;

import android.content.Context;

public class ServerNestAsync {
    public static void getUrl(final Context context, String lock_id, final ServerResultHandler completion) {
        final String uri = String.format("/harmony/v2/locks/%s/url", lock_id);

        new RestApiClient(RestApiClient.GetHost(context)).get(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String response) {
                completion.completion(resultCode, response);
            }
        });
    }
}
