/*
 * callAsync builds a request from the base path, the path segments and the bearer token, then
 * hands it to executeAsync, which enqueues it on OkHttp. The reply is read and parsed on OkHttp's
 * thread, and the outcome is posted through deliver to an ApiCallback, which callAsync turns into
 * a jdeferred promise. basePath and accessToken are plain fields read each time a request is
 * built, so changing them affects only later requests.
 */
package com.pelratro.webservices.danaserver;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the server API: base path, bearer token, JSON (byte arrays as base64). Every Api
 * object made with its no-arg constructor shares the default client, so a base path or token set
 * through one of them holds for all. Results are delivered on the main looper.
 */
public class ApiClient {

    /**
     * Content type of every body built by serialize; form bodies built elsewhere carry their own
     * type.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static ApiClient defaultApiClient;

    /**
     * Read from the lockserver.url system property once, when the instance is created; the
     * fallback applies only when the property is unset.
     */
    private String basePath = System.getProperty("lockserver.url", "https://api.pelratro.com");
    private String accessToken;
    /**
     * One OkHttpClient per ApiClient, so every call through the shared instance reuses its
     * connection pool and dispatcher threads.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * The adapter makes Gson read and write byte[] fields, such as the login token keys, as base64
     * strings instead of JSON arrays of numbers.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(byte[].class, new ByteArrayAdapter()).create();

    /**
     * Synchronized so that two threads asking at the same moment get the same lazily created
     * instance.
     */
    public static synchronized ApiClient getDefaultApiClient() {
        if (defaultApiClient == null) {
            defaultApiClient = new ApiClient();
        }
        return defaultApiClient;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // A null token sends requests without an Authorization header.
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Writes any object as JSON using its SerializedName keys; used for PUT and POST bodies such
     * as the device update.
     */
    public RequestBody serialize(Object body) {
        return RequestBody.create(JSON, gson.toJson(body));
    }

    /**
     * Sends method {basePath}/{path}/{pathParams...} with the body (null for none) and resolves
     * with the reply parsed as returnType (null for no content). A non-2xx reply rejects with
     * ApiException(code, body).
     */
    public <T> Promise<T, ApiException, Void> callAsync(String method, String path, RequestBody body, Type returnType, String... pathParams) {
        // Every failure, including a base path that cannot be parsed, rejects this promise instead
        // of throwing to the caller.
        final Deferred<T, ApiException, Void> deferred = new DeferredObject<>();
        Request request;
        try {
            // addPathSegments splits on slashes, so "ekey/v3/devices" adds three segments; each
            // pathParam is then added as exactly one segment, with a slash inside it encoded
            // rather than starting a new segment.
            HttpUrl.Builder url = HttpUrl.get(basePath).newBuilder().addPathSegments(path);
            for (String pathParam : pathParams) {
                url.addPathSegment(pathParam);
            }
            // OkHttp's method() throws IllegalArgumentException for GET with a body or for POST or
            // PUT without one; the catch below turns that into a rejection.
            Request.Builder builder = new Request.Builder().url(url.build()).header("Accept", "application/json").method(method, body);
            if (accessToken != null) {
                builder.header("Authorization", "Bearer " + accessToken);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // The exception keeps code 0 here, because no request was sent.
            deferred.reject(new ApiException(e));
            return deferred.promise();
        }
        // The progress callbacks are left empty; only the final outcome reaches the promise.
        executeAsync(request, returnType, new ApiCallback<T>() {
            @Override
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                deferred.reject(e);
            }

            @Override
            public void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders) {
                deferred.resolve(result);
            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        });
        return deferred.promise();
    }

    public <T> void executeAsync(Request request, final Type returnType, final ApiCallback<T> callback) {
        // enqueue returns at once; the callbacks below run later on OkHttp's dispatcher thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // No reply arrived, so the status is 0 and there are no headers.
                        callback.onFailure(new ApiException(e), 0, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final Map<String, List<String>> headers = response.headers().toMultimap();
                final String content;
                T result = null;
                ApiException failure = null;
                try {
                    ResponseBody responseBody = response.body();
                    // The whole body is read into a string before the status is checked, so an
                    // error reply keeps its body for ApiException.getResponseBody.
                    content = responseBody != null ? responseBody.string() : null;
                    // isSuccessful covers 200 to 299; a 401, for example, becomes
                    // ApiException(401, body) with the message "HTTP 401".
                    if (!response.isSuccessful()) {
                        failure = new ApiException(code, content);
                    } else if (returnType != null && content != null && !content.isEmpty()) {
                        result = gson.fromJson(content, returnType);
                    }
                } catch (IOException | JsonParseException e) {
                    failure = new ApiException(e);
                } finally {
                    // In finally, so the response is released whether reading and parsing worked
                    // or not.
                    response.close();
                }
                // These are copied into final locals because the Runnable can only capture
                // effectively final variables, and result and failure are reassigned above.
                final T success = result;
                final ApiException error = failure;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            callback.onFailure(error, code, headers);
                        } else {
                            callback.onSuccess(success, code, headers);
                        }
                    }
                });
            }
        });
    }

    // The callers update views and the key/device state from these callbacks, so they run on the
    // main looper.
    private static void deliver(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        // Without a main looper, the callback runs at once on the calling OkHttp thread instead.
        if (mainLooper != null) {
            new Handler(mainLooper).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Converts byte[] to a single base64 string in JSON and back.
     */
    private static class ByteArrayAdapter extends TypeAdapter<byte[]> {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // NO_WRAP keeps the output on one line; DEFAULT would insert a line break every 76
                // characters.
                out.value(Base64.encodeToString(value, Base64.NO_WRAP));
            }
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            // A JSON null has to be consumed with nextNull before returning, or the reader would
            // be left on that token.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Any non-null value must be a JSON string holding base64.
            return Base64.decode(in.nextString(), Base64.DEFAULT);
        }
    }
}
