/*
 * Builds ekey and OAuth requests on the persisted host and forwards the status and body to a
 * ServerResultHandler. Each call creates a fresh RestApiClient with the stored token formatted by
 * TokenProcessor. getKeys and getUser also handle a 401. They call ReAuthenticate with the stored
 * refresh token, which saves the new tokens, and then repeat the request once with the new access
 * token. If the refresh fails, the original 401 reply is passed on.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.api.OAuth2Api;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ServerV2Async {

    /**
     * Sent as the OAuth client id in the refresh_token grant.
     */
    private static final String CLIENT_ID = "pelratro-android";

    /**
     * Sent as POST, not GET, so that the global optional parameters, time and language travel in
     * the JSON body.
     */
    public static void getKeys(final Context context, String username, final ServerResultHandler completion)
    {
        final String uri = String.format("/ekey/v2/users/%s/keys", username);
        EkeyUtils.d("url: ", uri);

        final HashMap<String, String> params = ServerUtils.getGlobalOptionalParameters(context);
        // Seconds since device boot, not wall-clock time. For example, 3,600,500 ms becomes
        // "3600".
        params.put("time", "" + (int)(SystemClock.elapsedRealtime()/1000));
        // Language and country joined by a dash, for example "en-US". An empty country leaves a
        // trailing "en-".
        params.put("language", context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry());

        new RestApiClient(RestApiClient.GetHost(context)).post(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(final int responseCode, final String response) {
                // Only one retry happens. The retried reply, even another 401, goes to the caller
                // without a further refresh.
                if (responseCode == 401) {
                    String refresh_token = User.getAuthenticationRefreshToken(context);
                    // ReAuthenticate has already registered the callback that stores the new
                    // tokens, so later requests also use them.
                    ReAuthenticate(context, refresh_token).done(new DoneCallback<OAuthAccessToken>() {
                        @Override
                        public void onDone(final OAuthAccessToken newToken) {
                            String authtoken = newToken.getAccessToken();
                            new RestApiClient(RestApiClient.GetHost(context)).post(uri, TokenProcessor.getAuthenticationToken(authtoken), params, new RestApiClient.RestCompletion() {
                                @Override
                                public void completion(int responseCode, String result) {
                                    EkeyUtils.d("uri: ", uri, ", result: ", result);
                                    completion.completion(responseCode, result);
                                }
                            });
                        }
                    }).fail(new FailCallback<ApiException>() {
                        @Override
                        public void onFail(ApiException ex) {
                            // The refresh failed, so the caller receives the first reply with its
                            // 401 code.
                            completion.completion(responseCode, response);
                        }
                    });
                } else {
                    EkeyUtils.d("uri: ", uri, ", result: ", response);
                    completion.completion(responseCode, response);
                }
            }
        });
    }

    /**
     * Every argument is sent, including null ones, but ServerCall drops entries whose value is
     * null from the JSON.
     */
    public static void includeLock(final Context context, final String serialNumber, final String secondLayerEncryptionKey, final String mcu, final String alias, String userPin, String rf, final int designId, String adminPin, final ServerResultHandler completion)
    {
        final String uri = String.format("/ekey/v2/locks/%s", serialNumber);
        EkeyUtils.d("url: ", uri);

        final HashMap<String, String> params = new HashMap<>();
        params.put("slek", secondLayerEncryptionKey);
        params.put("mcu", mcu);
        params.put("alias", alias);
        // userPin is sent under the key "address", not "pin".
        params.put("address", userPin);
        params.put("rf", rf);
        params.put("designid", "" + designId);
        params.put("adminpin", adminPin);
        params.put("language", context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry());

        new RestApiClient(RestApiClient.GetHost(context)).post(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String response) {
                EkeyUtils.d("uri: ", uri, ", result: ", response);
                completion.completion(resultCode, response);
            }
        });
    }

    /**
     * The empty map has no effect, because ServerCall sends no body with DELETE.
     */
    public static void deleteLock(final Context context, String serialNumber, final ServerResultHandler completion)
    {
        final String uri = String.format("/ekey/v2/locks/%s", serialNumber);
        EkeyUtils.d("url: ", uri);

        final HashMap<String, String> params = new HashMap<>();
        new RestApiClient(RestApiClient.GetHost(context)).delete(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String response) {
                completion.completion(resultCode, response);
            }
        });
    }

    /**
     * The new name is sent as "name" in a PUT body to the lock's path.
     */
    public static void renameLock(final Context context, String serialNumber, String newName, final ServerResultHandler completion)
    {
        final String uri = String.format("/ekey/v2/locks/%s", serialNumber);
        EkeyUtils.d("url: ", uri);

        final HashMap<String, String> params = new HashMap<>();
        params.put("name", newName);

        new RestApiClient(RestApiClient.GetHost(context)).put(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String response) {
                completion.completion(resultCode, response);
            }
        });
    }

    /**
     * Only non-null fields are sent, so the PUT changes just the supplied values. The email is
     * URL-encoded for the path, so "a+b@x" becomes "a%2Bb%40x".
     */
    public static void editUser(final Context context, String email, String password, String firstName, String lastName, String address, String phone, String otherEmail, final ServerResultHandler completion)
    {
        String _email = null;
        try {
            _email = URLEncoder.encode(email, "UTF8");

            final String uri = String.format("/ekey/v2/users/%s", _email);

            final HashMap<String, String> params = new HashMap<>();
            // The password is URL-encoded before it goes into the JSON, so the server receives the
            // encoded form.
            if (password != null)
                params.put("password", URLEncoder.encode(password, "UTF8"));
            if (firstName != null)
                params.put("firstname", firstName);
            if (lastName != null)
                params.put("lastname", lastName);
            if (address != null)
                params.put("address", address);
            if (phone != null)
                params.put("phone", phone);
            if (otherEmail != null)
                params.put("mail", otherEmail);

           new RestApiClient(RestApiClient.GetHost(context)).put(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
               @Override
               public void completion(int resultCode, String response) {
                   completion.completion(resultCode, response);
               }
           });
        } catch (UnsupportedEncodingException e) {
            // Reports -1 with an empty body, the same shape RestApiClient uses when no code was
            // obtained.
            completion.completion(-1, "");
            e.printStackTrace();
        }
    }

    /**
     * Sends DELETE with the stored access token and no body.
     */
    public static void clearAccessToken(final Context context, final ServerResultHandler completion)
    {
        final String uri = "/oauth/v2/user/token";

        final HashMap<String, String> params = new HashMap<>();
        new RestApiClient(RestApiClient.GetHost(context)).delete(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, @Nullable String result) {
                completion.completion(responseCode, result);
            }
        });
    }

    /**
     * The email parameter is replaced by its URL-encoded form before it is placed in the path.
     */
    public static void getUser(final Context context, String email, final ServerResultHandler completion)
    {
        try {
            email = URLEncoder.encode(email, "UTF8");

            final String uri = String.format("/ekey/v2/users/%s", email);

            new RestApiClient(RestApiClient.GetHost(context)).get(uri, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new RestApiClient.RestCompletion() {
                @Override
                public void completion(final int responseCode, final String response) {

                    // The same one-retry refresh as in getKeys, but the retry is a GET.
                    if (responseCode == 401) {
                        String refresh_token = User.getAuthenticationRefreshToken(context);
                        ReAuthenticate(context, refresh_token).done(new DoneCallback<OAuthAccessToken>() {
                            @Override
                            public void onDone(final OAuthAccessToken newToken) {
                                String authtoken = newToken.getAccessToken();
                                new RestApiClient(RestApiClient.GetHost(context)).get(uri, TokenProcessor.getAuthenticationToken(authtoken), new RestApiClient.RestCompletion() {
                                    @Override
                                    public void completion(int responseCode, String result) {
                                        completion.completion(responseCode, result);
                                    }
                                });
                            }
                        }).fail(new FailCallback<ApiException>() {
                            @Override
                            public void onFail(ApiException ex) {
                                completion.completion(responseCode, response);
                            }
                        });
                    } else {
                        completion.completion(responseCode, response);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            completion.completion(-1, "");
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh OAuth2Api whose base path is the persisted host and requests a refresh_token
     * grant. The returned promise already carries a done callback that saves the new access token,
     * refresh token and expiry, and a fail callback that logs. Callbacks that callers add
     * afterwards run alongside these.
     */
    private static Promise<OAuthAccessToken,ApiException,Void> ReAuthenticate(final Context ctx, String refresh_token)
    {
        final OAuth2Api apiInstance  = new OAuth2Api  ();
        String host = RestApiClient.GetHost(ctx);
        apiInstance.getApiClient().setBasePath(host);

        return apiInstance.createAccessTokenAsync("refresh_token", null, CLIENT_ID, null, null, null, null, refresh_token)
            .done(new DoneCallback<OAuthAccessToken>() {
                @Override
                public void onDone(final OAuthAccessToken result) {
                    final String access_token = result.getAccessToken();
                    EkeyUtils.d("success");
                    User.saveAuthenticationToken(ctx, access_token);
                    String refresh_token = result.getRefreshToken();
                    int expires_in = result.getExpiresIn();
                    // expires_in is passed through as reported by the server, together with the
                    // replacement refresh token.
                    User.SaveRefreshTokenAndExpirationTime(ctx, refresh_token, expires_in);
                }
            })
            .fail(new FailCallback<ApiException>() {
                @Override
                public void onFail(final ApiException ex) {
                    EkeyUtils.e(ex.getCode(),", ", ex.getResponseBody());
                    ex.printStackTrace();
                }
            });
    }
}
