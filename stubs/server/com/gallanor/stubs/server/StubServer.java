/*
 * Stand-in for the app's servers (part of stubs/, not of the app): the vendor's REST server
 * (danaserver, also RestApiClient's HTTPS calls and the swagger API classes), the notification
 * server (firebaseserver, under /notifications/) and the firmware service (/Firmware/...).
 * One in-memory server on 127.0.0.1, plain HTTP and HTTPS (a self-signed certificate for
 * 127.0.0.1/localhost, made with the JDK's keytool at first start). The endpoints are in ServerState.
 *
 * Use:  StubServer s = StubServer.start(0, 0); s.applySystemProperties(); ... s.stop();
 *       java -cp gson.jar:classes com.gallanor.stubs.server.StubServer [httpPort] [httpsPort]
 */
package com.gallanor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String STORE_PASSWORD = "changeit";
    /** System properties read where the app's host constants stand. */
    public static final String PROP_SERVER_URL = "lockserver.url";
    public static final String PROP_FIREBASE_URL = "lockserver.push.url";
    public static final String PROP_FW_URL = "lockserver.firmware.url";

    private static volatile StubServer current;

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    /** Starts the server (0 = any free port); the state starts empty. */
    public static synchronized StubServer start(int httpPort, int httpsPort) throws IOException {
        if (current != null) current.stop();
        ServerState.reset();
        StubServer s = new StubServer();
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        // The app makes a new OkHttp client for most calls, and each keeps its connection open. A real
        // server holds them; the JDK's keeps 200 idle at most and closes each further one as its reply
        // ends, on which HttpsURLConnection then sends its next request (and reads an end of file).
        if (System.getProperty("sun.net.httpserver.maxIdleConnections") == null) {
            System.setProperty("sun.net.httpserver.maxIdleConnections", "100000");
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(s.executor);
        // The server's TLS is the JDK's. With Conscrypt put first among the providers (Robolectric does),
        // the JDK's x25519 and its first-use set-up fail on the server side: keep to NIST curves, and
        // initialise the JDK's TLS classes now.
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        SSLContext ssl = sslContext();
        ssl.createSSLEngine().getSupportedCipherSuites();
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.https.createContext("/", s::serve);
        s.https.setExecutor(s.executor);
        s.http.start();
        s.https.start();
        current = s;
        return s;
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        if (current == this) current = null;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** danaserver (no trailing slash). */
    public String baseUrl() {
        return "https://127.0.0.1:" + httpsPort();
    }

    /** firebaseserver (trailing slash, the app appends the endpoint name). */
    public String firebaseUrl() {
        return baseUrl() + "/notifications/";
    }

    /** The firmware service (no trailing slash). */
    public String fwUrl() {
        return baseUrl();
    }

    /** Sets the three URL properties and the trust store, so a run in this JVM reaches and trusts the server. */
    public void applySystemProperties() {
        System.setProperty(PROP_SERVER_URL, baseUrl());
        System.setProperty(PROP_FIREBASE_URL, firebaseUrl());
        System.setProperty(PROP_FW_URL, fwUrl());
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    // ---- TLS ----

    private static File storeDir() {
        String d = System.getProperty("lockserver.dir");
        return d != null ? new File(d) : new File(System.getProperty("java.io.tmpdir"), "lockserver-stand-in");
    }

    /** The PKCS12 trust store (password STORE_PASSWORD) holding the server's certificate; made on first use. */
    public static synchronized String trustStorePath() {
        File dir = storeDir();
        File trust = new File(dir, "truststore.p12");
        if (!trust.exists() || !new File(dir, "server.p12").exists()) makeStores(dir);
        return trust.getAbsolutePath();
    }

    private static void makeStores(File dir) {
        try {
            dir.mkdirs();
            File tmp = Files.createTempDirectory(dir.toPath(), "gen").toFile();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            File key = new File(tmp, "server.p12"), crt = new File(tmp, "server.crt"), trust = new File(tmp, "truststore.p12");
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", key.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            run(keytool, "-exportcert", "-alias", "server", "-keystore", key.getPath(), "-storepass", STORE_PASSWORD,
                    "-file", crt.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "lockserver-stand-in", "-file", crt.getPath(),
                    "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", STORE_PASSWORD);
            Files.move(key.toPath(), new File(dir, "server.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(trust.toPath(), new File(dir, "truststore.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
            crt.delete();
            tmp.delete();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot make the TLS stores in " + dir, e);
        }
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    private static SSLContext sslContext() {
        try {
            trustStorePath();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(storeDir(), "server.p12"))) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        ServerState.Reply reply;
        try {
            ServerState.Req r = new ServerState.Req();
            r.method = ex.getRequestMethod();
            r.segments = splitPath(ex.getRequestURI().getRawPath());
            r.query = ServerState.parseQuery(ex.getRequestURI().getRawQuery());
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = (ex instanceof HttpsExchange ? "https" : "http") + "://"
                    + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            reply = ServerState.get().handle(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = ServerState.Reply.json(500, "{\"error\":\"" + e + "\"}");
        }
        if (reply.body == null || reply.code == 204) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private static String[] splitPath(String raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw.split("/")) {
            if (!s.isEmpty()) out.add(ServerState.percentDecode(s));
        }
        return out.toArray(new String[0]);
    }

    // ---- test hooks (static, acting on the running server's state) ----

    /** An account (role AL, its own domain); returns false when the name is taken. */
    public static boolean seedUser(String username, String password) {
        return ServerState.get().seedUser(username, password);
    }

    /** A V3 device known to the server but not enrolled (as made in the factory). productType: pelratro, danapadv3, danabridgev3, universal. */
    public static void manufacture(String serial, String productType, String pcbVersion, String firmwareVersion) {
        ServerState.get().manufacture(serial, productType, pcbVersion, firmwareVersion);
    }

    /** An enrolled V3 device owned by owner (admin key). Its secrets are then at LockSecrets.of(serial). */
    public static void seedLockV3(String owner, String serial, String productType, String name) {
        ServerState.get().seedLockV3(owner, serial, productType, name);
    }

    /** An included V2 (MWM) lock owned by owner, with the lock's SLEK given (16 bytes) or made (null). */
    public static void seedLockV2(String owner, String mac, int designId, String mcu, String name, byte[] slek) {
        ServerState.get().seedLockV2(owner, mac, designId, mcu, name, slek);
    }

    /** Makes one access token expired (the next call with it gets 401). */
    public static void expireToken(String accessToken) {
        ServerState.get().expireToken(accessToken);
    }

    /** Makes every access token of a user expired. */
    public static void expireTokensOf(String username) {
        ServerState.get().expireTokensOf(username);
    }

    /** The newest live access token of a user, or null. */
    public static String accessTokenOf(String username) {
        return ServerState.get().accessTokenOf(username);
    }

    /** Marks a V3 serial as blocked (paywalled) with a reason; an empty reason unblocks. */
    public static void blockLock(String serial, String reason) {
        ServerState.get().blockLock(serial, reason);
    }

    /** Publishes a firmware version for a V3 PCB version. */
    public static void publishFirmware(String pcbVersion, String version) {
        ServerState.get().publishFirmware(pcbVersion, version);
    }

    /** The password-reset token a user asked for (A5), or null. */
    public static String passwordResetToken(String username) {
        return ServerState.get().passwordResetToken(username);
    }

    /** Completes a password reset as the mailed link would; false for an unknown token. */
    public static boolean completePasswordReset(String token, String newPassword) {
        return ServerState.get().completePasswordReset(token, newPassword);
    }

    /** The push events delivered to a user (sendpushevent fan-out), oldest first. */
    public static JsonArray pushEvents(String username) {
        return ServerState.get().pushEvents(username);
    }

    /** The FCM registration tokens a user's devices registered (storefcmtoken), oldest first. */
    public static List<String> fcmTokensOf(String username) {
        return ServerState.get().fcmTokensOf(username);
    }

    /** The log of a lock, newest first (as C5 returns it). */
    public static JsonArray activities(String lockId) {
        return ServerState.get().activitiesOf(lockId);
    }

    /** "locked", "unlocked" or null: the last remote operation on a lock. */
    public static String remoteState(String lockId) {
        return ServerState.get().remoteState(lockId);
    }

    /** The server's view of a user's keys (the body B1 returns). */
    public static JsonObject keysOf(String username) {
        return ServerState.get().keysOf(username);
    }

    /** A listing in the Airbnb host account linked to an app user. */
    public static void airbnbAddListing(String username, String listingId, String name, String pictureUrl) {
        ServerState.get().airbnbAddListing(username, listingId, name, pictureUrl);
    }

    /** A reservation of a listing (dates in epoch seconds). */
    public static void airbnbAddReservation(String username, String listingId, String code, long start, long end, String guestEmail) {
        ServerState.get().airbnbAddReservation(username, listingId, code, start, end, guestEmail);
    }

    /** Lets the Airbnb token of a user expire. */
    public static void airbnbExpireToken(String username) {
        ServerState.get().airbnbExpire(username);
    }

    public static void main(String[] args) throws Exception {
        List<String> ports = new ArrayList<>();
        for (String a : args) if (a.matches("\\d+")) ports.add(a);
        int httpPort = ports.size() > 0 ? Integer.parseInt(ports.get(0)) : 18080;
        int httpsPort = ports.size() > 1 ? Integer.parseInt(ports.get(1)) : 18443;
        StubServer s = start(httpPort, httpsPort);
        System.out.println("http  " + "http://127.0.0.1:" + s.httpPort());
        System.out.println("-D" + PROP_SERVER_URL + "=" + s.baseUrl());
        System.out.println("-D" + PROP_FIREBASE_URL + "=" + s.firebaseUrl());
        System.out.println("-D" + PROP_FW_URL + "=" + s.fwUrl());
        System.out.println("-Djavax.net.ssl.trustStore=" + trustStorePath() + " -Djavax.net.ssl.trustStorePassword="
                + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        if (Arrays.asList(args).contains("--seed")) {
            seedUser("demo@example.com", "demopass1");
            seedLockV3("demo@example.com", "9b:61:86:d5:76:8a", "pelratro", "Front door");
            seedLockV2("demo@example.com", "AA:BB:CC:DD:EE:01", 9, "v2.2.0", "Back door", null);
            System.out.println("seeded demo@example.com / demopass1");
        }
        Thread.currentThread().join();
    }
}
