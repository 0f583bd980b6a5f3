/*
 * Requests an OAuth2 access token with a URL-encoded form sent through the shared ApiClient. Only
 * the arguments that are not null go into the form, so the caller picks the grant by which values
 * it passes, e.g. username and password with refreshToken null.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;

import org.jdeferred.Promise;

import okhttp3.FormBody;

public class OAuth2Api {
    private final ApiClient apiClient;

    public OAuth2Api() {
        this.apiClient = ApiClient.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * POST /oauth/v2/user/token, a form of the non-null fields.
     */
    public Promise<OAuthAccessToken, ApiException, Void> createAccessTokenAsync(String grantType, String code, String clientId, String clientSecret, String redirectUri, String username, String password, String refreshToken) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "grant_type", grantType);
        add(form, "code", code);
        add(form, "client_id", clientId);
        add(form, "client_secret", clientSecret);
        add(form, "redirect_uri", redirectUri);
        add(form, "username", username);
        add(form, "password", password);
        add(form, "refresh_token", refreshToken);
        // The form body carries its own content type, so serialize is not used here. If the shared
        // client already holds an access token, this call sends it as a Bearer header too.
        return apiClient.callAsync("POST", "oauth/v2/user/token", form.build(), OAuthAccessToken.class);
    }

    /**
     * Leaves out null values, so an absent field is omitted instead of being sent empty.
     */
    private static void add(FormBody.Builder form, String name, String value) {
        if (value != null) {
            form.add(name, value);
        }
    }
}
