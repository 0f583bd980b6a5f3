/*
 * Fetches the login tokens of the user's devices through the shared ApiClient. The list type is
 * passed as a TypeToken because a generic List type is erased at runtime. The client's adapter
 * decodes each token's byte arrays from base64.
 */
package com.pelratro.webservices.danaserver.api;

import com.google.gson.reflect.TypeToken;
import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.LoginToken;

import org.jdeferred.Promise;

import java.util.List;

public class DevicesV1Api {
    private final ApiClient apiClient;

    public DevicesV1Api() {
        this.apiClient = ApiClient.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * GET /devices/v1/login-tokens: the login tokens of the user's devices.
     */
    public Promise<List<LoginToken>, ApiException, Void> getLoginTokensAsync() {
        return apiClient.callAsync("GET", "devices/v1/login-tokens", null, new TypeToken<List<LoginToken>>() {}.getType());
    }
}
