/*
 * Runs one HTTPS request per instance as an AsyncTask. A verb method stores the caller's callback,
 * builds the default headers and calls execute with RequestArgs. doInBackground passes the first
 * argument and the client's host to ServerCall on a worker thread. ServerCall builds the URL,
 * writes non-null parameters as a JSON body for POST, PUT and PATCH, and reads the reply as text,
 * or saves it to a file for a .zip path. onPostExecute then hands the code and the text or file to
 * whichever callback was set and clears it. AsyncTask allows execute only once per instance, so
 * every request needs a new client.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApiClient extends AsyncTask<RequestArgs, Void, ResultWrapper> {

    /**
     * Taken from the system property "lockserver.url" when it is set, otherwise a built-in
     * default. It is also GetHost's fallback when no host has been persisted.
     */
    final static String API_URL = System.getProperty("lockserver.url", "https://api.pelratro.com");
    /**
     * Not final, so it can be reassigned at runtime. ServerFirmwareUpgrade.lookupFw uses it as the
     * host for firmware lookups.
     */
    static String FW_SERVICE_URL = System.getProperty("lockserver.firmware.url", "https://firmware-upgrade-service.pelratro.com");

    final static String QUOTES_EKEY_URL = API_URL;

    /**
     * Shared-preferences key under which setHost stores the host override that GetHost reads.
     */
    final static String PERSISTED_HOST = "ekey.pelratro.persisted_host";

    // this is the param that will be appended before the concrete url
    // which will build the full url
    private final String host;

    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    private static final String PATCH = "PATCH";

    /**
     * Only one of these two callbacks is meant to be set per request. onPostExecute checks
     * fileCompletion first and falls back to completion otherwise.
     */
    private RestCompletion completion;
    private ServerResultFileHandler fileCompletion;

    /**
     * response is the HTTP status, 1001 after a timeout, or -1 when no positive code was obtained.
     */
    interface RestCompletion {
        void completion(int response, @Nullable String result);
    }

    /**
     * Returns the persisted override, or API_URL when none is stored. A null context yields null,
     * and a relative path joined onto that null becomes the text "null/...", which is not a valid
     * URL, so the request ends with code -1.
     */
    public static String GetHost(Context context) {
        if (context != null) {
            return context.getSharedPreferences("com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID", Context.MODE_PRIVATE).getString(PERSISTED_HOST, API_URL);
        }
        return null;
    }

    /**
     * Passing null removes the override so that GetHost falls back to API_URL again. apply()
     * writes to disk in the background, but later reads already see the new value.
     */
    public static void setHost(Context context, String host) {
        if (host == null) {
            context.getSharedPreferences("com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID", Context.MODE_PRIVATE).edit().remove(PERSISTED_HOST).apply();
        } else {
            context.getSharedPreferences("com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID", Context.MODE_PRIVATE).edit().putString(PERSISTED_HOST, host).apply();
        }
    }

    /**
     * Relative request paths of this client are joined onto host; other clients keep their own.
     */
    RestApiClient(String host) {
        this.host = host;
    }

    /**
     * Each verb method overwrites the stored callback and starts the task. Calling a second verb
     * on the same instance fails because execute is one-shot.
     */
    void post(String url, @Nullable String access_token_user, @Nullable HashMap<String, String> parameters, RestCompletion callback) {
        this.completion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(url, POST, headers, parameters));
    }

    void put(String url, @Nullable String access_token_user, @Nullable HashMap<String, String> parameters, RestCompletion callback) {
        this.completion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(url, PUT, headers, parameters));
    }
    
    /**
     * The only overload that passes a Context, which ServerCall needs to find the files directory
     * when it saves a .zip reply. The result is delivered as a File through fileCompletion.
     */
    void get(Context context, String url, @Nullable String access_token_user, ServerResultFileHandler callback) {
        this.fileCompletion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(context, url, GET, headers, new HashMap<String, String>()));
    }

    /**
     * GET sends no body, so the empty parameter map only gives ServerCall something to iterate.
     */
    void get(String url, @Nullable String access_token_user, RestCompletion callback) {
        this.completion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(url, GET, headers, new HashMap<String, String>()));
    }

    /**
     * ServerCall writes no body for DELETE, so these parameters are never sent.
     */
    void delete(String url, @Nullable String access_token_user, @Nullable HashMap<String, String> parameters, RestCompletion callback) {
        this.completion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(url, DELETE, headers, parameters));
    }

    void patch(String url, String access_token_user, @Nullable HashMap<String, String> parameters, RestCompletion callback) {
        this.completion = callback;
        HashMap<String, String> headers = prepareHeaders(access_token_user);
        execute(new RequestArgs(url, PATCH, headers, parameters));
    }

    /**
     * The token is used verbatim as the Authorization value; callers pass it already formatted by
     * TokenProcessor. Accept-Encoding asks for compressed replies, which decode() unpacks.
     */
    private HashMap<String, String> prepareHeaders(@Nullable String access_token_user) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept", "application/json");

        if (access_token_user != null) {
            headers.put("Authorization", access_token_user);
        }
        return headers;
    }

    /**
     * Runs on the main thread. When no body was read, a code that is not above zero is reported as
     * -1, with "" for text callbacks or a null File for file callbacks. When fileCompletion is
     * unset, completion is assumed to be set.
     */
    @Override
    protected void onPostExecute(ResultWrapper values) {
        if (values != null) {
            if (this.fileCompletion != null) {
                if (values.fileResult != null) {
                    fileCompletion.completion(values.code, values.fileResult);
                } else {
                    fileCompletion.completion(values.code > 0 ? values.code : -1, null);
                }
                fileCompletion = null;
            } else {
                if (values.result != null) {
                    completion.completion(values.code, values.result);
                } else {
                    completion.completion(values.code > 0 ? values.code : -1, "");
                }
                completion = null;
            }
        }
    }

    @Override
    protected ResultWrapper doInBackground(RequestArgs... params) {
        // Only the first RequestArgs is used; each verb method passes exactly one.
        return ServerCall(params[0], host);
    }

    /**
     * Never throws: every failure still returns a wrapper. Its code is the HTTP status, 1001 on a
     * socket timeout, or -1 when the URL or connection could not even be set up. For example, host
     * H with "/ekey/v2/locks/7" requests H followed by "/ekey/v2/locks/7", while a full https
     * address is used unchanged.
     */
    static ResultWrapper ServerCall(RequestArgs args, String host) {
        ResultWrapper resultWrapper = new ResultWrapper();
        try {
            URL uri;
            EkeyUtils.d("args.uri " + args.uri);
            // Any uri containing "https" anywhere is used as given; everything else is joined onto
            // the client's host.
            if (!args.uri.contains("https")) {
                uri = new URL(host + args.uri);
            } else {
                uri = new URL(args.uri);
            }
            // An address without https yields a connection of a different class. The cast then
            // fails and the outer catch reports -1.
            HttpsURLConnection connection = (HttpsURLConnection) uri.openConnection();
            connection.setRequestMethod(args.method);
            connection.setDoInput(true);
            EkeyUtils.d("protocol: ", uri.getProtocol(), ", method: ", args.method, ", host: ", uri.getHost()
            , ", path: ", uri.getPath());

            Set<String> headerKeys = args.headers.keySet();
            for (String key : headerKeys) {
                // the access token is kept out of the log
                EkeyUtils.d("header: ", key, " -> ", "Authorization".equals(key) ? "***" : args.headers.get(key));
                connection.setRequestProperty(key, args.headers.get(key));
            }

            // Entries whose value is null are skipped, so they never appear in the JSON. With no
            // usable entries, jsonArguments stays "".
            Set<String> postParams = args.params.keySet();
            String jsonArguments = "";
            JSONObject jsonToPost = new JSONObject();
            for (String key : postParams) {
                try {
                    if (args.params.get(key) != null) {
                        // values may hold passwords, pins or keys, so only the name is logged
                        EkeyUtils.d("params: ", key);
                        jsonToPost.put(key, args.params.get(key));
                    } else {
                        EkeyUtils.d("post param value for '", key, "' is empty");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty object is not serialised, so POST, PUT or PATCH without parameters sends a
            // zero-byte body rather than "{}".
            if (jsonToPost.length() > 0) {
                jsonArguments = jsonToPost.toString();
            }

            // Both connecting and each read of the reply are limited.
            connection.setConnectTimeout(5000);
            // Exceeding either limit throws SocketTimeoutException, which is caught below and
            // reported as 1001. Both limits must be set before the connection is opened to take
            // effect.
            connection.setReadTimeout(20000);
            try {
                // Only POST, PUT and PATCH write a body. The JSON is encoded with the platform
                // default charset, which is UTF-8 on Android.
                if (!GET.equals(args.method) && !DELETE.equals(args.method)) {
                    connection.setDoOutput(true);
                    connection.setChunkedStreamingMode(1);
                    BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream());
                    byte[] bytes = jsonArguments.getBytes();
                    stream.write(bytes);
                    stream.flush();
                    stream.close();
                }
                // If getOutputStream already opened the connection, connect() does nothing.
                // getResponseCode waits for the reply status.
                connection.connect();
                int responseCode = connection.getResponseCode();
                EkeyUtils.d("uri: ", uri.toString(), ", code: ", responseCode);

                // getFile() includes any query string, so "img.zip?x=1" does not end in ".zip" and
                // is read as text instead. A .zip reply with status 300 or above also falls
                // through to the text path below.
                if (uri.getFile().endsWith(".zip") && responseCode <= 299) {
                    String filename = removeSlashesAndGetFileName(uri);

                    File myFile = new File(args.context.getFilesDir().getPath(), filename);
                    // Deleting any existing file first means the download never appends to an
                    // older copy. deleteOnExit additionally marks the file for removal when the VM
                    // exits.
                    myFile.deleteOnExit();
                    myFile.delete();
                    if (!myFile.exists()) {
                        myFile.createNewFile();
                    }
                    BufferedInputStream reader = null;
                    FileOutputStream outputStream = null;
                    try {
                        reader = new BufferedInputStream(decode(connection, connection.getInputStream()));
                        outputStream = new FileOutputStream(myFile);
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        while ((len1 = reader.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len1);
                        }
                        outputStream.flush();
                    } finally {
                        // The output file is closed first. The inner finally still closes the
                        // network stream even if that close throws.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }

                    resultWrapper.fileResult = myFile;
                    resultWrapper.code = responseCode;
                    return resultWrapper;
                }
                BufferedReader reader;
                // Statuses above 299 are read from the error stream, because the normal input
                // stream is not used for error replies.
                if (responseCode > 299) {
                    reader = new BufferedReader(new InputStreamReader(decode(connection, connection.getErrorStream()))); //bad request
                } else {
                    reader = new BufferedReader(new InputStreamReader(decode(connection, connection.getInputStream()))); //good status
                }

                String result = "";
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line. JSON
                // still parses the same.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                if (responseCode > 299) {
                    EkeyUtils.e("Bad times, result: ", result);
                } else {
                    EkeyUtils.d("Good times, result: ", result);
                }

                resultWrapper.result = result;
                resultWrapper.code = responseCode;
                return resultWrapper;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If asking for the status again throws, that exception escapes these handlers to
                // the outer catch, and the code becomes -1.
                resultWrapper.code = connection.getResponseCode();
                return resultWrapper;

            } catch (UnknownHostException e) {
                e.printStackTrace();
                resultWrapper.code = connection.getResponseCode();
                return resultWrapper;

            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                EkeyUtils.e("time out exception");
                resultWrapper.code = 1001;
                return resultWrapper;

            } catch (IOException e) {
                // Leaves the code unset; onPostExecute reports any code that is not above zero as
                // -1.
                e.printStackTrace();
                return resultWrapper;

            } catch (Exception e) {
                e.printStackTrace();
                resultWrapper.code = connection.getResponseCode();
                return resultWrapper;
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultWrapper.code = -1;
            return resultWrapper;
        }
    }

    /**
     * Picks an unpacking stream from the Content-Encoding header. An absent or unrecognised
     * encoding returns the stream unchanged.
     */
    private static InputStream decode(HttpsURLConnection connection, InputStream in) throws IOException {
        String encoding = connection.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        }
        if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }

    @NonNull
    private static String removeSlashesAndGetFileName(URL uri) {
        String file = uri.getFile();

        int slashIndex = file.lastIndexOf('/');
        String filename = file.substring(slashIndex + 1);
        return filename;
    }
}
