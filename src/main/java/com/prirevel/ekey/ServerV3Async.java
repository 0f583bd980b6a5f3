/*
 * Wraps the server's account, device and lock endpoints for the app, giving results either through
 * a ServerResultHandler that receives a status code and a body string, or as jdeferred Promises.
 * Login comes first: the authenticate methods split an optional "#host" suffix off the user id,
 * store that host with RestApiClient.setHost, and save the returned access and refresh tokens
 * through User. Every later call reads the host back with RestApiClient.GetHost and, when it needs
 * authorization, reads the stored access token, so those calls rely on an earlier successful
 * login. The callback login chains the token request into the client address lookup, which saves
 * the serial number and pushes it to the local Dmi address; the static atoken field carries the
 * token between those two steps.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.api.EkeyV3Api;
import com.pelratro.webservices.danaserver.api.OAuth2Api;
import com.pelratro.webservices.danaserver.api.UserV1Api;
import com.pelratro.webservices.danaserver.model.ClientAddress;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;
import com.pelratro.webservices.danaserver.model.UserV1ClientDevice;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_SerialNumber;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so nothing here is instantiated; atoken is the only state the class
 * holds itself, and the host and tokens live in RestApiClient and User storage.
 */
public class ServerV3Async {

    // Parses a string of the format user#host. Returns 'user'
    private static String getUser(String userAndHost) {

        // indexOf returns -1 when there is no '#', and substring(0, -1) would then throw, so
        // callers only use this after checking contains("#"). Splitting happens at the first '#':
        // "user1#host1" gives "user1".
        return userAndHost.substring(0, userAndHost.indexOf("#"));
    }

    // Parses a string of the format user#host. Returns 'host'
    private static String getHost(String userAndHost) {

        // Takes everything after the first '#', so "a#b#c" yields the host "b#c".
        String host = userAndHost.substring(userAndHost.indexOf("#") + 1);

        if (!host.startsWith("https://")) {
            EkeyUtils.d("new host, domain found: ", host, ", without https");
            host = "https://" + host;
            EkeyUtils.d("new host, domain: ", host);
        } else {
            EkeyUtils.d("new host, domain found: ", host, ", with https");
        }
        return host;
    }

    /**
     * Delegates unchanged to the callback form of authenticateUser, so the handler receives the
     * same codes and the same access token on success.
     */
    public static void setUserRefreshToken(
            final Context context,
            String userId,
            String password,
            String scope,
            final ServerResultHandler resultHandler) {
        authenticateUser(context, userId, password, scope, resultHandler);
    }

    /**
     * Written in pipeDone of the callback login and read in its onDone, because the done stage
     * only receives the ClientAddress; being static, it is shared by every call that runs that
     * chain.
     */
    private static String atoken;

    // will parse 'userId' format:
    // [user|email]#host
    public static void authenticateUser(
            final Context context,
            String userId,
            String password,
            String scope,
            final ServerResultHandler resultHandler) {

        // Two stages run in order: the raw HTTP token request, then the client address lookup. The
        // handler fires once: with 200 and the access token when both succeed, or with the
        // ApiException code and body from whichever stage failed first.
        authenticateUserDeprecated(context, userId, password, scope)
        .then(new DonePipe<OAuthAccessToken, ClientAddress, ApiException, Void>() {
            public Promise<ClientAddress, ApiException, Void> pipeDone(OAuthAccessToken result) {
                // By this point authenticateUserDeprecated has already saved the token with
                // User.saveAuthenticationToken, which getClientNodeDmiAddress needs because it
                // reads the token from storage rather than from this result.
                atoken = result.getAccessToken();
                return getClientNodeDmiAddress(context);
            }
        })
        .done(new DoneCallback<ClientAddress>() {
            public void onDone(ClientAddress result) {
                // The code is fixed at 200 rather than taken from either response, and the
                // ClientAddress result itself is dropped apart from its side effects.
                resultHandler.completion(200, atoken);
            }
        })
        .fail(new FailCallback<ApiException>() {
            public void onFail(ApiException e) {
                resultHandler.completion(e.getCode(), e.getResponseBody());
            }
        });
    }

    public static Promise<OAuthAccessToken, ApiException, Void> authenticateUserDeprecated(
            final Context context,
            String userId,
            String password,
            String scope) {

        // The host must be stored before GetHost is read below, so a user id with '#' redirects
        // this request and every later one; the login name sent is only the part before '#', and
        // without '#' setHost receives null.
        if (userId.contains("#")) {
            RestApiClient.setHost(context, getHost(userId));
            userId = getUser(userId);
        } else {
            RestApiClient.setHost(context, null);
        }

        // The deferred is settled exactly once, either from the completion callback or from the
        // encoding catch, and the promise goes back to the caller, who may attach callbacks even
        // after it has settled.
        final Deferred<OAuthAccessToken, ApiException, Void> deferred = new DeferredObject<>();
        Promise<OAuthAccessToken, ApiException, Void> promise = deferred.promise();

        String server = RestApiClient.GetHost(context);

        try {
            String uri = "/oauth/v2/user/token";
            // The logged line replaces the password with asterisks, so only the user id reaches
            // the log.
            EkeyUtils.d("url: ", uri, ", basic_{base64(", userId, ":***)}");

            HashMap<String, String> requestParams = new HashMap<String, String>();
            // The grant type depends on whether the stored host contains the test host name
            // checked here; in both cases client_id carries the scope argument.
            if (server.contains("api-main.testing.example")) {
                requestParams.put("grant_type", "password");
                Log.e("ServerV3", "\nYou really should not use that host 'api-main.testing.example'\n");
            } else {
                requestParams.put("grant_type", "client_credentials");
            }
            requestParams.put("client_id", scope);

            RestApiClient oauthApiClient = new RestApiClient(server);
            // Credentials are passed as TokenProcessor.getAuthenticationToken(userId, password),
            // the two-argument form, whereas the authenticated calls further down use the
            // one-argument form with a stored token.
            oauthApiClient.post(uri, TokenProcessor.getAuthenticationToken(userId, password), requestParams, new RestApiClient.RestCompletion() {

                public void completion(int responseCode, @Nullable String json) {
                    // Any 2xx status counts as success here, so 201 follows the same parse path as
                    // 200.
                    if (responseCode >= 200 && responseCode < 300) {
                        OAuthAccessToken result = new OAuthAccessToken();
                        try {
                            JSONObject paramsJSON = new JSONObject(json);
                            // A 2xx body without access_token is rejected with that status code: a
                            // 200 response whose JSON lacks the key becomes ApiException(200,
                            // body).
                            if (paramsJSON.has("access_token")) {
                                String access_token = paramsJSON.getString("access_token");
                                // The tokens are saved before the promise resolves, so done
                                // callbacks can read them from storage. A body with access_token
                                // but no refresh_token or expires_in throws JSONException before
                                // anything has been saved.
                                String refresh_token = paramsJSON.getString("refresh_token");
                                int expires_in = paramsJSON.getInt("expires_in");
                                User.saveAuthenticationToken(context, access_token);
                                User.SaveRefreshTokenAndExpirationTime(context, refresh_token, expires_in);

                                // The returned object mirrors exactly the three values just saved
                                // to storage.
                                result.accessToken(access_token).expiresIn(expires_in).refreshToken(refresh_token);

                                // DeferredObject runs done callbacks synchronously during resolve,
                                // so anything attached already runs before the log line below.
                                deferred.resolve(result);

                                EkeyUtils.d("responseCode: ", responseCode, ", expires in: ", expires_in);
                            } else {
                                deferred.reject(new ApiException(responseCode, json));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // A body that is not valid JSON, or that lacks refresh_token or
                            // expires_in, is rejected with the original status code and raw body,
                            // for example ApiException(200, body).
                            deferred.reject(new ApiException(responseCode, json));
                        }
                    } else {
                        // A non-2xx response rejects the promise with an ApiException that carries
                        // responseCode and the response body.
                        deferred.reject(new ApiException(responseCode, json));
                        // The failure is logged after rejecting, so fail callbacks have already
                        // run by the time this line executes.
                        EkeyUtils.e("fail code: ", responseCode, ", ", json);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // This exception carries only the message, no HTTP status or response body.
            deferred.reject(new ApiException(e.getMessage()));
        }
        return promise;
    }

    /**
     * This overload has the same name as the callback form but returns a promise and uses the
     * generated OAuth2Api client with the "password" grant. The user name and password go in the
     * positional slots shown, and the other optional arguments are null. The promise returned is
     * the one from fail(), which jdeferred hands back unchanged, so callers can attach further
     * callbacks after the saving and logging ones here.
     */
    public static Promise<OAuthAccessToken, ApiException, Void> authenticateUser(
            final Context context,
            String userId,
            String password,
            String scope) {

        // Same host switch as authenticateUserDeprecated, and it must run before GetHost on the
        // next lines for the base path to use the new host.
        if (userId.contains("#")) {
            RestApiClient.setHost(context, getHost(userId));
            userId = getUser(userId);
        } else {
            RestApiClient.setHost(context, null);
        }

        OAuth2Api oAuth2Api = new OAuth2Api();
        String basePath = RestApiClient.GetHost(context);
        oAuth2Api.getApiClient().setBasePath(basePath);

        return oAuth2Api
                .createAccessTokenAsync("password", null, scope, null, null, userId, password, null)
                .done(new DoneCallback<OAuthAccessToken>() {
                    public void onDone(OAuthAccessToken result) {
                    String access_token = result.getAccessToken();
                    EkeyUtils.d("success");
                    // Tokens are saved inside the first done callback, so callbacks that callers
                    // attach to the returned promise run afterwards and can read them from
                    // storage.
                    User.saveAuthenticationToken(context, access_token);
                    String refresh_token = result.getRefreshToken();
                    int expires_in = result.getExpiresIn();
                    User.SaveRefreshTokenAndExpirationTime(context, refresh_token, expires_in);
                }})
                .fail(new FailCallback<ApiException>() {
                    public void onFail(ApiException e) {
                    EkeyUtils.e(e.getCode(), ", ", e.getResponseBody());
                    e.printStackTrace();
                } });
    }


    /**
     * Callback wrapper over the promise form: 200 plus the serial number on success, otherwise the
     * ApiException code and body.
     */
    public static void getClientNodeDmiAddress(final Context context, final ServerResultHandler resultHandler) {
        getClientNodeDmiAddress(context)
        .done(new DoneCallback<ClientAddress>() {
            public void onDone(ClientAddress result) {
                resultHandler.completion(200, result.getSerialNumber());
        } })
        .fail(new FailCallback<ApiException>() {
            public void onFail(ApiException e) {
                resultHandler.completion(e.getCode(), e.getResponseBody());
        } });
    }

    /**
     * Builds the generated client from the stored host and the stored access token, so it only
     * authenticates after a login has saved a token.
     */
    public static Promise<ClientAddress, ApiException, Void> getClientNodeDmiAddress(final Context context) {
        EkeyV3Api ekeyV3Api = new EkeyV3Api();
        String basePath = RestApiClient.GetHost(context);
        ekeyV3Api.getApiClient().setBasePath(basePath);

        String ak = User.getAuthenticationToken(context);
        ekeyV3Api.getApiClient().setAccessToken(ak);

        EkeyUtils.d("retrieving clientNode...");

        return ekeyV3Api
                .getNetworkAddressAsync()
                .done(new DoneCallback<ClientAddress>() {
                    public void onDone(ClientAddress result) {
                        // The serial number is saved first, so it stays stored even if the Dmi
                        // update below throws.
                        String clientNodeDmiAddress = result.getSerialNumber();
                        User.saveSerialNumber(context, clientNodeDmiAddress);

                        // Set Dmi local address to remote phone DMI
                        EkeyUtils.d("update Local Dmi address");
                        // Any exception from the Dmi update is caught and printed here, so it
                        // never turns the resolved promise into a failure; its returned status is
                        // only logged.
                        try {
                            EkeyUtils.d("dmi status from setting local dmi address, ",
                                    Dmi.updateLocalDmiAddress(new Dmi_SerialNumber(clientNodeDmiAddress)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(new FailCallback<ApiException>() {
                    public void onFail(ApiException e) {
                        EkeyUtils.e(e.getCode(), ", ", e.getResponseBody());
                        e.printStackTrace();
                } });
    }

    /**
     * A null push token or device token is replaced by the stored GCM token or phone GUID, and
     * token then becomes the identification that updateDeviceByIdentificationAsync targets.
     */
    public static Promise<Void, ApiException, Void> registerPhone(
            final Context context,
            String pushToken,
            String token) {
        if (pushToken == null) {
            pushToken = ServerUtils.getGCMToken(context);
        }
        if (token == null) {
            token = ServerUtils.getPhoneGUID(context);
        }
        UserV1Api userV1Api = new UserV1Api();
        String basePath = RestApiClient.GetHost(context);
        userV1Api.getApiClient().setBasePath(basePath);

        String ak = User.getAuthenticationToken(context);
        userV1Api.getApiClient().setAccessToken(ak);

        // If the package lookup fails, the version stays an empty string and registration still
        // proceeds.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Describes this handset with its OS release and model string, and always asks for push
        // notifications using the resolved push token.
        UserV1ClientDevice userV1ClientDevice = new UserV1ClientDevice()
            .platformName(UserV1ClientDevice.PlatformNameEnum.ANDROID)
            .platformVersion(Build.VERSION.RELEASE)
            .platformModel(Build.MODEL)
            .applicationVersion(appVersion)
            .receivePushNotifications(true)
            .pushNotificationRegistration(pushToken);

        // No callbacks are attached here, so success and failure handling rest entirely with the
        // caller.
        Promise<Void, ApiException, Void> promise = userV1Api.updateDeviceByIdentificationAsync(token, userV1ClientDevice);
        return promise;
    }

    /**
     * Registration runs without an authorization argument (null) because no account exists yet,
     * and the handler receives whatever code and body the server returns.
     */
    public static void createUser(
            final Context context,
            final String email,
            String password,
            final ServerResultHandler resultHandler) {

        try {
            // The email is URL-encoded into the path segment, so "a+b@c" becomes "a%2Bb%40c";
            // "UTF8" is an accepted alias for the UTF-8 charset.
            final String url = String.format("/ekey/v3/users/%s/register",
                     URLEncoder.encode(email, "UTF8"));

            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("password", URLEncoder.encode(password, "UTF8"));

            RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
            ekeyApiClient.post(url, null, requestParams, new RestApiClient.RestCompletion() {

                public void completion(int responseCode, String result) {
                    resultHandler.completion(responseCode, result);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // -1 with an empty body tells the handler that encoding failed before any request was
            // sent.
            resultHandler.completion(-1, "");
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void getKeys(
            final Context context,
            final String email,
            final ServerResultHandler resultHandler) {

        // The email is placed into the path as given, so callers must pass a value that is valid
        // in a URL path segment.
        final String url = String.format("/ekey/v3/users/%s/keys",
                email);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        // Starts from the global optional parameter map and then adds a language tag built as
        // language-country, for example "en-US"; a locale with no country gives "en-".
        HashMap<String, String> requestParams = ServerUtils.getGlobalOptionalParameters(context);
        requestParams.put("language", context.getResources().getConfiguration().locale.getLanguage()
                                          + "-" + context.getResources().getConfiguration().locale.getCountry());
        // The stored access token goes through the one-argument
        // TokenProcessor.getAuthenticationToken to form the authorization argument, the same
        // pattern the remaining authenticated calls follow.
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getEnrollmentToken(
            final Context context,
            final String token,
            final ServerResultHandler resultHandler) {

        final String url = String.format("/ekey/v3/devices/%s/enrollment_token", token);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("language", context.getResources().getConfiguration().locale.getLanguage()
                                          + "-" + context.getResources().getConfiguration().locale.getCountry());
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                EkeyUtils.d("getEnrollmentToken, responseCode: ", responseCode);
                EkeyUtils.d("uri: ", url, ", result: ", result);
                String enrollmentToken;
                // On 2xx the enrollment_token field is extracted and any backslashes left after
                // JSON parsing are removed, so a parsed value a\b is passed on as ab.
                if (responseCode >= 200 && responseCode < 300) {
                    try {
                        final JSONObject enrollmentTokenJson = new JSONObject(result);
                        enrollmentToken = enrollmentTokenJson.getString("enrollment_token").replace("\\", "");
                        EkeyUtils.d("getEnrollmentToken enrollmentToken: ", enrollmentToken);
                        resultHandler.completion(responseCode, enrollmentToken);
                        // Returning here keeps the handler from being called a second time by the
                        // fallthrough below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    EkeyUtils.e("uri: ", url, ", result: ", result);
                }
                // Reached for non-2xx responses and for 2xx bodies that fail to parse; in the
                // second case the handler sees a 2xx code with the raw body rather than a token.
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getEnrollmentConfirmationToken(
            final Context context,
            String token,
            String enrollmentResultToken,
            final ServerResultHandler resultHandler) {

        final String url = String.format("/ekey/v3/devices/%s/enrollment_confirmation_token", token);

        HashMap<String, String> requestParams = new HashMap<String, String>();
        // The enrollment result token is sent as a request parameter, while the device token sits
        // in the path.
        requestParams.put("enrollment_result_token", enrollmentResultToken);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                String enrollmentConfirmationToken;
                // Same shape as getEnrollmentToken, but the handler is called inside every branch:
                // the cleaned confirmation token on a good 2xx parse, the raw body otherwise.
                if (responseCode >= 200 && responseCode < 300) {
                    try {
                        final JSONObject enrollmentConfirmationTokenJson = new JSONObject(result);
                        enrollmentConfirmationToken = enrollmentConfirmationTokenJson.getString("enrollment_confirmation_token").replace("\\", "");
                        EkeyUtils.d("getEnrollementConfirmationToken confirmationToken: ", enrollmentConfirmationToken);
                        resultHandler.completion(responseCode, enrollmentConfirmationToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        e.printStackTrace();
                        resultHandler.completion(responseCode, result);
                    }
                } else {
                    resultHandler.completion(responseCode, result);
                }
            }
        });
    }

    public static void editDevice(final Context context,
                                  String token,
                                  String name,
                                  final ServerResultHandler resultHandler) {
        // Passes null for firmware, rf and admin_pin, so only the name (when non-empty) is sent.
        editDevice(context, token, name, null, null, null, resultHandler);
    }

    public static void editDevice(final Context context,
                                  String token,
                                  String name,
                                  String firmware,
                                  String rf,
                                  String admin_pin,
                                  final ServerResultHandler resultHandler) {

        String url = String.format("/ekey/v3/devices/%s", token);

        HashMap<String, String> requestParams = new HashMap<>();
        // Null or empty fields are left out, so the PUT carries only what the caller set; if all
        // four are empty, the map is empty.
        if (name != null && !name.isEmpty())
            requestParams.put("name", name);
        if (firmware != null && !firmware.isEmpty())
            requestParams.put("firmware", firmware);
        if (rf != null && !rf.isEmpty())
            requestParams.put("rf", rf);
        if (admin_pin != null && !admin_pin.isEmpty())
            requestParams.put("admin_pin", admin_pin);
        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.put(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void deleteDevice(final Context context,
                                    String token,
                                    final ServerResultHandler resultHandler) {

        // Targets the same device path as editDevice, but with DELETE and an empty parameter map.
        String url = String.format(Locale.US,
                                   "/ekey/v3/devices/%s",
                                   token);

        HashMap<String, String> requestParams = new HashMap<>();
        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.delete(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void updateFirmwareRevision(final Context context,
                                              String deviceId,
                                              String rev,
                                              final ServerResultHandler resultHandler) {

        // Both the device id and the revision are path segments, and the POST has no parameters.
        String url = String.format(Locale.US,
                                   "/ekey/v3/devices/%s/firmware/%s",
                                   deviceId, rev);

        HashMap<String, String> requestParams = new HashMap<>();
        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getDeviceLog(final Context context,
                                    String deviceId,
                                    int entries,
                                    final ServerResultHandler resultHandler) {

        // Locale.US makes %d produce ASCII digits whatever the device locale, so 50 entries gives
        // "activities?entries=50"; the count travels in the query string because the GET has no
        // parameter map.
        String url = String.format(Locale.US,
                                   "/ekey/v3/devices/%s/activities?entries=%d",
                                   deviceId, entries);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.get(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {

                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void addActivity(final Context context,
                                   String deviceId,
                                   HashMap<String, String> activity,
                                   final ServerResultHandler resultHandler) {

        String url = String.format(Locale.US,
                                   "/ekey/v3/devices/%s/activities",
                                   deviceId);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        // The caller's activity map is sent unchanged as the request parameters, so the caller
        // decides every key.
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), activity, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void listUsers(final Context context,
                                 String lockId,
                                 final ServerResultHandler resultHandler) {

        // The lock id fills the path; the handler gets the raw JSON body and status without
        // parsing.
        final String url = String.format("/ekey/v3/locks/%s/users",
                                         lockId);

        EkeyUtils.d("url: ", url);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        ekeyApiClient.get(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                EkeyUtils.d("result json: ", json);
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void unlinkUser(final Context context,
                                  String lockId,
                                  String userId,
                                  final ServerResultHandler resultHandler) {

        // DELETE on a single user entry of the lock, sent with an empty parameter map.
        final String url = String.format(Locale.US,
                                         "/ekey/v3/locks/%s/users/%s",
                                          lockId, userId);

        EkeyUtils.d("url: ", url);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        ekeyApiClient.delete(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void linkUser(final Context context,
                                String lockId,
                                @Nullable String id,
                                String type,
                                String language,
                                String timezone,
                                @Nullable Integer start,
                                @Nullable Integer end,
                                @Nullable String restrictions,
                                @Nullable String weeks,
                                @Nullable String weekdays,
                                @Nullable String dailystart,
                                @Nullable String dailyend,
                                @Nullable Long interval,
                                @Nullable Integer externaltype,
                                Integer watch,
                                Integer remote,
                                final ServerResultHandler resultHandler) {

        // With an id the POST targets that user's entry under the lock; without one it posts to
        // the lock's users collection.
        final String url = id != null ? String.format(Locale.US, "/ekey/v3/locks/%s/users/%s", lockId, id)
                                      : String.format(Locale.US, "/ekey/v3/locks/%s/users", lockId);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));

        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("type", type);
        requestParams.put("timezone", timezone);
        // start is omitted when null, whereas end always appears and defaults to "0".
        if (start != null)
            requestParams.put("start", start + "");
        if (end != null)
            requestParams.put("end", end + "");
        else
            requestParams.put("end", "0");
        if (restrictions != null)
            requestParams.put("restrictions", restrictions);
        if (weeks != null)
            requestParams.put("weeks", weeks);
        if (weekdays != null)
            requestParams.put("weekdays", weekdays);
        if (dailystart != null)
            requestParams.put("dailystart", dailystart);
        if (dailyend != null)
            requestParams.put("dailyend", dailyend);
        if (interval != null)
            requestParams.put("interval", interval + "");
        // When externaltype is given, the same value is sent under both externaltype and
        // external_id.
        if (externaltype != null) {
            requestParams.put("externaltype", externaltype + "");
            requestParams.put("external_id", externaltype + "");
        }
        // watch and remote have no null check, so a null becomes the string "null" through
        // concatenation.
        requestParams.put("watch", watch + "");
        requestParams.put("remote", remote + "");
        // These three flags are always sent as "0" from this method.
        requestParams.put("tokenonly", "0");
        requestParams.put("allow_dfu", "0");
        requestParams.put("only_relay", "0");

        // A null or empty language falls back to the device locale tag, such as "de-AT".
        if (language == null || language.isEmpty())
            language = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        requestParams.put("language", language);

        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                EkeyUtils.d("json: ", json);
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void lookupDevices(final Context context,
                                     List<String> deviceIds,
                                     final ServerResultHandler resultHandler) {

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        // Each id becomes an object in one JSON array sent as the single "devices" parameter:
        // ["A1"] becomes [{"serial_number":"A1"}], and an empty list sends "[]". An id whose put
        // fails is printed and skipped.
        JSONArray deviceIdsJSON = new JSONArray();
        for (String deviceId : deviceIds) {
            try {
                JSONObject deviceIdJSON= new JSONObject();
                deviceIdJSON.put("serial_number", deviceId);
                deviceIdsJSON.put(deviceIdJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        requestParams.put("devices", deviceIdsJSON.toString());
        requestParams.put("language", context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry());
        ekeyApiClient.post("/ekey/v3/discoveries", TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void errorLog(final Context context,
                                String log,
                                final ServerResultHandler resultHandler) {

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));

        // Sent as "versionCode (versionName)", for example "42 (1.2.0)"; if the lookup fails, the
        // package name is sent with the exception name instead.
        String cversion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            cversion = pInfo.versionCode + " (" + pInfo.versionName + ")";
        } catch (PackageManager.NameNotFoundException e) {
            cversion = "NameNotFoundException " + context.getPackageName();
            e.printStackTrace();
        }

        // The OS version is the numeric SDK level as a string, such as "28", and the model
        // combines brand and model.
        String client_os_version = Build.VERSION.SDK_INT + "";
        String phone_model = Build.BRAND + " " + Build.MODEL;
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("app-version", cversion);
        requestParams.put("phone-model", phone_model);
        requestParams.put("client-os-version", client_os_version);
        requestParams.put("body", log);
        ekeyApiClient.post("/ekey/v3/errorlog", TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void respondToAdvertisement(final Context context,
                                              String advertismentId,
                                              String type,
                                              String response,
                                              final ServerResultHandler resultHandler) {

        final String url = String.format(Locale.US,
                                         "/ekey/v3/advertisments/%s",
                                         advertismentId);
        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        // Builds a one-key JSON object by hand; JSONObject.quote adds the surrounding quotes and
        // escapes, so type "answer" and response "yes" give {"answer":"yes"}.
        String jresponse = "{" + JSONObject.quote(type) + ":" + JSONObject.quote(response) + "}";
        requestParams.put("response", jresponse);
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void resetPassword(final Context context,
                                     String email,
                                     final ServerResultHandler resultHandler) {

        final String url = String.format(Locale.US,
                                         "/ekey/v3/users/%s/password",
                                         email);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();

        // Sent without an authorization argument (null), since a password reset is requested
        // before login; the email is placed into the path as given.
        ekeyApiClient.post(url, null, requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void remoteLock(final Context context,
                                  String lockId,
                                  final ServerResultHandler resultHandler) {

        // POST with an empty parameter map; the handler receives the raw code and body.
        final String url = String.format("/ekey/v3/locks/%s/lock",
                                         lockId);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                EkeyUtils.d("remoteLock completion");
                resultHandler.completion(responseCode, json);
            }
        });
    }

    public static void getRemoteLockState(final Context context,
                                          String lockId,
                                          final ServerResultHandler resultHandler) {

        // Reads the lock state with a POST rather than a GET, again with an empty parameter map.
        final String url = String.format("/ekey/v3/locks/%s/state",
                                         lockId);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                EkeyUtils.d("getRemoteLockState completion");
                resultHandler.completion(responseCode, json);
            }
        });
    }


    public static void remoteUnlock(final Context context,
                                    String lockId,
                                    final ServerResultHandler resultHandler) {

        // Mirrors remoteLock with the unlock path, the same empty POST and the raw pass-through of
        // code and body.
        final String url = String.format("/ekey/v3/locks/%s/unlock",
                                         lockId);

        RestApiClient ekeyApiClient = new RestApiClient(RestApiClient.GetHost(context));
        HashMap<String, String> requestParams = new HashMap<>();
        ekeyApiClient.post(url, TokenProcessor.getAuthenticationToken(User.getAuthenticationToken(context)), requestParams, new RestApiClient.RestCompletion() {

            public void completion(int responseCode, String json) {
                EkeyUtils.d("remoteUnlock completion");
                resultHandler.completion(responseCode, json);
            }
        });
    }
}
