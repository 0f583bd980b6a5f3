/*
 * Stand-in for the app's servers (part of stubs/server, not of the app): the in-memory state and
 * every endpoint the app calls. StubServer carries the HTTP(S); key material is in LockSecrets.
 */
package com.gallanor.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ServerState {

    static final long TOKEN_TTL = 3600;
    /** The shared secret the in-app purchase screen sends with a purchase. */
    static final String PURCHASE_SECRET = "YOUR_SHARED_SECRET";
    static final String[] FIREBASE = {"storefcmtoken", "removefcmtoken", "getaliasdict", "storealias", "removealias",
            "watchuser", "removewatchuser", "watchuserlookup", "sendpushevent", "lookup_authlocks_SOU_authlocks_V3",
            "add_SOU_authlocks_V3_purchase"};

    private static volatile ServerState instance = new ServerState();

    static ServerState get() {
        return instance;
    }

    static void reset() {
        LockSecrets.clear();
        instance = new ServerState();
    }

    // ---- request / reply ----

    static final class Req {
        String method;
        String[] segments;
        Map<String, String> query;
        String authorization;
        String contentType;
        String body;
        String base;

        String seg(int i) {
            return i < segments.length ? segments[i] : null;
        }
    }

    static final class Reply {
        int code;
        String type;
        byte[] body;

        static Reply json(int code, String text) {
            Reply r = new Reply();
            r.code = code;
            r.type = "application/json; charset=utf-8";
            r.body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply json(int code, JsonElement e) {
            return json(code, e.toString());
        }
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- model ----

    static final class User {
        String name;
        byte[] salt;
        byte[] hash;
        String mail = "";
        String role = "AL";
        String domain;
        String node;
        final LinkedHashSet<String> fcmTokens = new LinkedHashSet<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final List<JsonObject> advertisements = new ArrayList<>();
    }

    static final class Token {
        String access;
        String refresh;
        String user;
        long expires;
    }

    static final class Link {
        String user;      // null for a group link
        String group;     // null for a user link
        String role = "U";
        int watch;
        int remote;
        String interval = "86400";
        String timezone = "";
        String start = "0";
        String end = "0";
        String weekdays = "";
        String dailystart = "";
        String dailyend = "";
        long created = now();
    }

    static final class Lock {
        String id;        // as shown: V2 MAC upper case, V3 serial lower case
        boolean v3;
        String productType = "pelratro";
        String pcb = "5";
        String firmware = "0.8.2";
        String variation = "standard";
        String mcu = "";
        String rf = "";
        int designId;
        String name = "";
        String timezone = "";
        String owner;
        boolean enrolled;
        final Map<String, Link> users = new LinkedHashMap<>();
        final Map<String, Link> groups = new LinkedHashMap<>();
        final List<JsonObject> activities = new ArrayList<>();
        String remoteState;
        // a V3 enrollment in progress
        String pendingUser;
        byte[] pendingSecret;
        byte[] pendingNonce;
        boolean pendingConfirmed;
    }

    static final class Group {
        String domain;
        String name;
        String type = "users";
        final LinkedHashSet<String> members = new LinkedHashSet<>();
    }

    static final class Airbnb {
        boolean authenticated;
        boolean expired;
        String state;
        final Map<String, JsonObject> listings = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> reservations = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String> blocked = new LinkedHashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final Map<String, String> resets = new LinkedHashMap<>();
    private final LinkedHashSet<String> watches = new LinkedHashSet<>();
    private final Map<String, Map<String, String>> aliases = new LinkedHashMap<>();
    private final List<JsonObject> pushEvents = new ArrayList<>();
    private final Map<String, TreeSet<String>> firmware = new LinkedHashMap<>();
    private final Map<String, Airbnb> airbnb = new LinkedHashMap<>();
    private final Map<String, String> listingLock = new LinkedHashMap<>();
    private final Map<String, String> lockListing = new LinkedHashMap<>();
    private final List<JsonObject> errorLogs = new ArrayList<>();

    private ServerState() {
        publishFirmware("5", "0.8.2");
        publishFirmware("5", "0.8.3");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- routing ----

    synchronized Reply handle(Req r) {
        try {
            return route(r);
        } catch (HttpError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", e.getMessage());
            o.addProperty("code", e.code);
            return Reply.json(e.code, o);
        }
    }

    private Reply route(Req r) {
        String[] s = r.segments;
        String m = r.method;
        int n = s.length;
        if (n == 0 && r.query.containsKey("cmd")) return legacy(r);
        if (n == 0) throw new HttpError(404, "no such endpoint");
        switch (s[0]) {
            case "oauth":
                if (n == 4 && s[1].equals("v2") && s[2].equals("user")) {
                    if (s[3].equals("token") && m.equals("POST")) return createToken(r);
                    if (s[3].equals("token") && m.equals("DELETE")) return revokeToken(r);
                    if (s[3].equals("info") && m.equals("GET")) return userInfo(r);
                }
                break;
            case ".meta":
                if (n == 3 && s[2].equals("timezones") && m.equals("GET")) return timezones();
                break;
            case "Firmware":
                if (n == 5 && m.equals("GET")) return firmwareGet(r);
                break;
            case "notifications":
                if (n == 2 && m.equals("POST")) return firebase(r, s[1]);
                break;
            case "airbnb":
                if (n == 2 && s[1].equals("oauth") && m.equals("GET")) return airbnbConsent(r);
                break;
            case "user":
                if (n == 4 && s[2].equals("devices") && m.equals("PUT")) return updateClientDevice(r, s[3]);
                break;
            case "devices":
                if (n == 3 && s[2].equals("login-tokens") && m.equals("GET")) return loginTokens(r);
                break;
            case "ekey":
                if (n >= 3 && s[1].equals("v2")) return ekeyV2(r, s, m);
                if (n >= 3 && s[1].equals("v3")) return ekeyV3(r, s, m);
                break;
            default:
                if (n == 1 && Arrays.asList(FIREBASE).contains(s[0]) && m.equals("POST")) return firebase(r, s[0]);
        }
        throw new HttpError(404, "no such endpoint");
    }

    private Reply ekeyV2(Req r, String[] s, String m) {
        int n = s.length;
        switch (s[2]) {
            case "users":
                if (n == 3 && m.equals("GET")) return domainUsers(r);
                if (n == 4 && m.equals("GET")) return getUser(r, s[3]);
                if (n == 4 && m.equals("PUT")) return putUser(r, s[3]);
                if (n == 4 && m.equals("DELETE")) return deleteUser(r, s[3]);
                if (n == 4 && m.equals("POST")) return createDomainUser(r, s[3], "U");
                if (n == 5 && s[4].equals("keys") && m.equals("POST")) return keys(r, s[3]);
                break;
            case "locks":
                if (n == 4 && m.equals("PUT")) return editLock(r, s[3]);
                if (n == 4 && m.equals("DELETE")) return deleteLock(r, s[3], 200);
                if (n == 4 && m.equals("POST")) return includeV2(r, s[3]);
                if (n == 5 && s[4].equals("users") && m.equals("GET")) return lockUsers(r, s[3]);
                if (n == 6 && s[4].equals("users") && m.equals("POST")) return linkUser(r, s[3], s[5]);
                break;
            case "groups":
                if (n == 3 && m.equals("GET")) return domainGroups(r);
                if (n == 4 && m.equals("GET")) return groupMembers(r, s[3]);
                if (n == 4 && m.equals("POST")) return createGroup(r, s[3]);
                if (n == 4 && m.equals("DELETE")) return deleteGroup(r, s[3]);
                if (n == 5 && s[4].equals("members") && m.equals("PUT")) return groupMember(r, s[3], true);
                if (n == 5 && s[4].equals("members") && m.equals("DELETE")) return groupMember(r, s[3], false);
                break;
            default:
        }
        throw new HttpError(404, "no such endpoint");
    }

    private Reply ekeyV3(Req r, String[] s, String m) {
        int n = s.length;
        switch (s[2]) {
            case "users":
                if (n == 4 && m.equals("POST")) return createDomainUser(r, s[3], "AL");
                if (n == 5 && s[4].equals("register") && m.equals("POST")) return register(r, s[3]);
                if (n == 5 && s[4].equals("password") && m.equals("POST")) return resetPassword(s[3]);
                if (n == 5 && s[4].equals("keys") && m.equals("POST")) return keys(r, s[3]);
                break;
            case "nodes":
                if (n == 3 && m.equals("GET")) return node(r);
                break;
            case "locks":
                if (n == 5 && s[4].equals("unlock") && m.equals("POST")) return remote(r, s[3], "unlocked", 2);
                if (n == 5 && s[4].equals("lock") && m.equals("POST")) return remote(r, s[3], "locked", 1);
                if (n == 5 && s[4].equals("state") && m.equals("POST")) return remoteStateOf(r, s[3]);
                if (n == 5 && s[4].equals("users") && m.equals("GET")) return lockUsers(r, s[3]);
                if (n == 6 && s[4].equals("users") && m.equals("DELETE")) return unlinkUser(r, s[3], s[5]);
                if (n == 5 && s[4].equals("groups") && m.equals("GET")) return lockGroups(r, s[3]);
                if (n == 6 && s[4].equals("groups") && m.equals("POST")) return linkGroup(r, s[3], s[5]);
                if (n == 6 && s[4].equals("groups") && m.equals("DELETE")) return unlinkGroup(r, s[3], s[5]);
                break;
            case "devices":
                if (n == 4 && m.equals("PUT")) return editDevice(r, s[3]);
                if (n == 4 && m.equals("DELETE")) return deleteLock(r, s[3], 204);
                if (n == 5 && s[4].equals("activities") && m.equals("POST")) return postActivity(r, s[3]);
                if (n == 5 && s[4].equals("activities") && m.equals("GET")) return getActivities(r, s[3]);
                if (n == 5 && s[4].equals("enrollment_token") && m.equals("POST")) return enrollmentToken(r, s[3]);
                if (n == 5 && s[4].equals("enrollment_confirmation_token") && m.equals("POST")) return enrollmentConfirmation(r, s[3]);
                if (n == 5 && s[4].equals("alias") && m.equals("PUT")) return deviceAlias(r, s[3]);
                break;
            case "discoveries":
                if (n == 3 && m.equals("POST")) return discoveries(r);
                break;
            case "advertisements":
                if (n == 3 && m.equals("GET")) return Reply.json(200, advertisements(auth(r)));
                break;
            case "advertisments":
                if (n == 4 && m.equals("POST")) return answerAdvertisement(r, s[3]);
                break;
            case "errorlog":
                if (n == 3 && m.equals("POST")) {
                    JsonObject o = body(r);
                    o.addProperty("received", now());
                    errorLogs.add(o);
                    return Reply.json(204, (String) null);
                }
                break;
            default:
        }
        throw new HttpError(404, "no such endpoint");
    }

    // ---- helpers: parsing ----

    static String percentDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i < 0) q.put(percentDecode(p), "");
            else q.put(percentDecode(p.substring(0, i)), percentDecode(p.substring(i + 1)));
        }
        return q;
    }

    /** The body as a JSON object: JSON, or a form turned into string members; {} when empty. */
    private static JsonObject body(Req r) {
        String b = r.body == null ? "" : r.body.trim();
        if (b.isEmpty()) return new JsonObject();
        if (!b.startsWith("{") && r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
            JsonObject o = new JsonObject();
            for (String p : b.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    try {
                        o.addProperty(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                    } catch (Exception e) {
                        throw new HttpError(400, "bad form");
                    }
                }
            }
            return o;
        }
        try {
            JsonElement e = JsonParser.parseString(b);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // not JSON
        }
        throw new HttpError(400, "body is not a JSON object");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonObject o, String key, int def) {
        String v = str(o, key);
        if (v == null || v.isEmpty() || v.equals("null")) return def;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long longOf(String v) {
        try {
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static String fbkey(String username) {
        return username.replace(".", "%2E").toUpperCase();
    }

    // ---- helpers: users, tokens ----

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            return d.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User newUser(String name, String password, String role, String domain) {
        User u = new User();
        u.name = name;
        setPassword(u, password);
        u.role = role;
        u.domain = domain == null ? name : domain;
        String node;
        do {
            node = LockSecrets.serialString(LockSecrets.random(6));
        } while (findNode(node));
        u.node = node;
        users.put(name.toLowerCase(), u);
        return u;
    }

    private boolean findNode(String node) {
        for (User u : users.values()) if (u.node.equals(node)) return true;
        return false;
    }

    private static void setPassword(User u, String password) {
        u.salt = LockSecrets.random(16);
        u.hash = hash(u.salt, password);
    }

    private User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    private User checkPassword(String name, String password) {
        User u = user(name);
        if (u == null || password == null || !MessageDigest.isEqual(u.hash, hash(u.salt, password))) return null;
        return u;
    }

    private User tokenUser(String access) {
        Token t = access == null ? null : tokens.get(access);
        if (t == null || t.expires <= now()) return null;
        return user(t.user);
    }

    /** The caller by bearer token; 401 when missing, unknown or expired. */
    private User auth(Req r) {
        String h = r.authorization;
        User u = null;
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) u = tokenUser(h.substring(7).trim());
        if (u == null) throw new HttpError(401, "invalid or expired token");
        return u;
    }

    private Token issue(User u) {
        Token t = new Token();
        t.access = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        t.refresh = UUID.randomUUID().toString().replace("-", "");
        t.user = u.name.toLowerCase();
        t.expires = now() + TOKEN_TTL;
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return t;
    }

    private boolean isSelfOrDomainAdmin(User caller, User target) {
        return caller == target || ("AL".equals(caller.role) && caller.domain.equalsIgnoreCase(target.domain));
    }

    // ---- A: account and session ----

    private Reply createToken(Req r) {
        JsonObject b = body(r);
        String grant = str(b, "grant_type");
        User u;
        if ("refresh_token".equals(grant)) {
            Token old = refreshTokens.remove(str(b, "refresh_token"));
            u = old == null ? null : user(old.user);
            if (u == null) throw new HttpError(401, "invalid refresh token");
            tokens.remove(old.access);
        } else {
            String name = str(b, "username"), password = str(b, "password");
            String h = r.authorization;
            if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
                String cred = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int i = cred.indexOf(':');
                if (i >= 0) {
                    name = cred.substring(0, i);
                    password = cred.substring(i + 1);
                }
            }
            u = checkPassword(name, password);
            if (u == null) throw new HttpError(401, "invalid username or password");
        }
        Token t = issue(u);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("refresh_token", t.refresh);
        o.addProperty("expires_in", TOKEN_TTL);
        o.addProperty("token_type", "bearer");
        return Reply.json(200, o);
    }

    private Reply revokeToken(Req r) {
        auth(r);
        Token t = tokens.remove(r.authorization.substring(7).trim());
        refreshTokens.remove(t.refresh);
        return Reply.json(204, (String) null);
    }

    private Reply userInfo(Req r) {
        User u = auth(r);
        JsonObject o = new JsonObject();
        o.addProperty("user", u.name);
        o.addProperty("mail", u.mail);
        o.addProperty("role", u.role);
        o.addProperty("domain", u.domain);
        return Reply.json(200, o);
    }

    private Reply register(Req r, String name) {
        String password = str(body(r), "password");
        if (password == null || password.isEmpty() || !name.contains("@")) throw new HttpError(422, "username and password required");
        if (user(name) != null) throw new HttpError(409, "username taken");
        User u = newUser(name, password, "AL", null);
        u.mail = name;
        return userReply(u, 200);
    }

    private Reply resetPassword(String name) {
        User u = user(name);
        if (u == null) throw new HttpError(404, "no such user");
        resets.put(UUID.randomUUID().toString(), u.name.toLowerCase());
        return Reply.json(204, (String) null);
    }

    private Reply userReply(User u, int code) {
        JsonObject o = new JsonObject();
        o.addProperty("user", u.name);
        o.addProperty("mail", u.mail);
        o.addProperty("role", u.role);
        o.addProperty("name", u.name);
        o.addProperty("type", "user");
        return Reply.json(code, o);
    }

    private Reply getUser(Req r, String name) {
        User caller = auth(r);
        User u = user(name);
        if (u == null) throw new HttpError(404, "no such user");
        if (!isSelfOrDomainAdmin(caller, u)) throw new HttpError(403, "not your domain");
        JsonObject o = new JsonObject();
        o.addProperty("user", u.name);
        o.addProperty("mail", u.mail);
        o.addProperty("role", u.role);
        o.addProperty("domain", u.domain);
        if (u == caller && !u.advertisements.isEmpty()) o.add("advertisments", advertisements(u));
        return Reply.json(200, o);
    }

    private Reply putUser(Req r, String name) {
        User caller = auth(r);
        User u = user(name);
        if (u == null) throw new HttpError(404, "no such user");
        if (!isSelfOrDomainAdmin(caller, u)) throw new HttpError(403, "not your domain");
        JsonObject b = body(r);
        if (str(b, "mail") != null) u.mail = str(b, "mail");
        if (str(b, "password") != null) {
            if (str(b, "password").isEmpty()) throw new HttpError(422, "empty password");
            setPassword(u, str(b, "password"));
        }
        return userReply(u, 200);
    }

    private Reply deleteUser(Req r, String name) {
        User caller = auth(r);
        User u = user(name);
        if (u == null) throw new HttpError(404, "no such user");
        if (!isSelfOrDomainAdmin(caller, u)) throw new HttpError(403, "not your domain");
        String key = u.name.toLowerCase();
        users.remove(key);
        tokens.values().removeIf(t -> t.user.equals(key));
        refreshTokens.values().removeIf(t -> t.user.equals(key));
        for (Lock l : new ArrayList<>(locks.values())) {
            if (key.equalsIgnoreCase(l.owner)) resetLock(l);
            else if (l.users.remove(key) != null) forgetKey(l, key);
        }
        for (Group g : groups.values()) g.members.remove(key);
        return Reply.json(200, "{}");
    }

    private Reply createDomainUser(Req r, String name, String defaultRole) {
        User caller = auth(r);
        if (!"AL".equals(caller.role)) throw new HttpError(403, "only an administrator creates users");
        JsonObject b = body(r);
        String password = str(b, "password");
        String role = str(b, "role") != null ? str(b, "role") : defaultRole;
        if (password == null || password.isEmpty() || !name.contains("@")) throw new HttpError(422, "username and password required");
        if (!role.equals("U") && !role.equals("AL")) throw new HttpError(422, "role is U or AL");
        if (user(name) != null) throw new HttpError(409, "username taken");
        User u = newUser(name, password, role, caller.domain);
        u.mail = name;
        return userReply(u, 200);
    }

    private Reply domainUsers(Req r) {
        User caller = auth(r);
        JsonObject o = new JsonObject();
        for (User u : users.values()) {
            if (u != caller && u.domain.equalsIgnoreCase(caller.domain)) {
                JsonObject e = new JsonObject();
                e.addProperty("user", u.name);
                e.addProperty("role", u.role);
                e.addProperty("name", u.name);
                e.addProperty("type", "user");
                o.add(u.name, e);
            }
        }
        return Reply.json(200, o);
    }

    private Reply updateClientDevice(Req r, String id) {
        User u = auth(r);
        JsonObject b = body(r);
        b.addProperty("identification", id);
        u.devices.put(id, b);
        if (str(b, "push_notification_registration") != null) u.fcmTokens.add(str(b, "push_notification_registration"));
        return Reply.json(204, (String) null);
    }

    // ---- locks and links ----

    private Lock lock(String id) {
        Lock l = id == null ? null : locks.get(id.toLowerCase());
        if (l == null || !l.enrolled) throw new HttpError(404, "no such lock");
        return l;
    }

    private boolean member(Group g, String user) {
        return g != null && g.members.contains(user.toLowerCase());
    }

    private Group group(String domain, String name) {
        return groups.get(domain.toLowerCase() + "/" + name.toLowerCase());
    }

    /** The user's link to the lock: a direct one, else one through a domain group (role U). */
    private Link effectiveLink(Lock l, String user) {
        Link k = l.users.get(user.toLowerCase());
        if (k != null) return k;
        User owner = user(l.owner);
        if (owner == null) return null;
        for (Link g : l.groups.values()) {
            if (member(group(owner.domain, g.group), user)) return g;
        }
        return null;
    }

    private Link adminLink(User caller, Lock l) {
        Link k = effectiveLink(l, caller.name);
        if (k == null) throw new HttpError(404, "no such lock");
        if (!"AL".equals(k.role)) throw new HttpError(403, "not an administrator of this lock");
        return k;
    }

    private static boolean live(Link k) {
        long end = longOf(k.end);
        return end == 0 || end > now();
    }

    private void forgetKey(Lock l, String user) {
        LockSecrets s = LockSecrets.of(l.id);
        if (s != null) s.forgetUser(user);
    }

    private void resetLock(Lock l) {
        l.enrolled = false;
        l.owner = null;
        l.users.clear();
        l.groups.clear();
        l.activities.clear();
        l.remoteState = null;
        l.pendingUser = null;
        l.name = "";
        l.timezone = "";
        String listing = lockListing.remove(l.id.toLowerCase());
        if (listing != null) listingLock.remove(listing);
        LockSecrets.remove(l.id);
        if (!l.v3) locks.remove(l.id.toLowerCase());
    }

    private Link ownerLink(String owner) {
        Link k = new Link();
        k.user = owner.toLowerCase();
        k.role = "AL";
        k.remote = 1;
        k.watch = 0;
        return k;
    }

    private static String deviceType(String productType) {
        switch (productType) {
            case "danapadv3": return "danapadv3";
            case "danabridgev3": return "danabridgev3";
            case "universal": return "universalmodulev3";
            default: return "pelratrov3";
        }
    }

    private static String productName(String productType) {
        switch (productType) {
            case "danapadv3": return "Danapad V3";
            case "danabridgev3": return "Danabridge V3";
            case "universal": return "Universal Module V3";
            default: return "Pelratro V3";
        }
    }

    private static String normalType(String t) {
        if (t == null) return "pelratro";
        t = t.toLowerCase();
        if (t.equals("pad") || t.contains("danapad")) return "danapadv3";
        if (t.equals("bridge") || t.contains("bridge")) return "danabridgev3";
        if (t.contains("universal")) return "universal";
        return "pelratro";
    }

    private Lock device(String serial) {
        return locks.computeIfAbsent(serial.toLowerCase(), k -> {
            Lock l = new Lock();
            l.id = serial.toLowerCase();
            l.v3 = true;
            return l;
        });
    }

    // ---- B: keys ----

    synchronized JsonObject keysOf(String username) {
        User u = user(username);
        JsonObject o = new JsonObject();
        JsonArray v2 = new JsonArray(), v3 = new JsonArray();
        if (u != null) {
            for (Lock l : locks.values()) {
                if (!l.enrolled) continue;
                Link k = effectiveLink(l, u.name);
                if (k == null || !live(k)) continue;
                if (l.v3) v3.add(v3Key(l, u, k));
                else v2.add(v2Key(l, u, k));
            }
        }
        o.add("PLCIRS", v2);
        o.add("keys", v3);
        return o;
    }

    private Reply keys(Req r, String name) {
        User caller = auth(r);
        User u = user(name);
        if (u != caller) throw new HttpError(403, "keys of another user");
        return Reply.json(200, keysOf(u.name));
    }

    private JsonObject linkJson(Lock l, Link k) {
        JsonObject o = new JsonObject();
        o.addProperty("name", k.user != null ? k.user : k.group);
        o.addProperty("type", k.user != null ? "user" : "group");
        o.addProperty("mac", l.id);
        o.addProperty("created", String.valueOf(k.created));
        o.addProperty("start", k.start);
        o.addProperty("visible", "1");
        o.addProperty("vstart", k.start);
        o.addProperty("end", k.end);
        o.addProperty("interval", k.interval);
        o.addProperty("mobilelife", k.interval);
        o.addProperty("dailystart", k.dailystart);
        o.addProperty("dailyend", k.dailyend);
        o.addProperty("timezone", k.timezone.isEmpty() ? l.timezone : k.timezone);
        o.addProperty("weeks", "");
        o.addProperty("weekdays", k.weekdays);
        return o;
    }

    private JsonObject v2Key(Lock l, User u, Link k) {
        boolean admin = "AL".equals(k.role);
        int permissions = admin ? 36 : 0;
        LockSecrets s = LockSecrets.of(l.id);
        JsonObject o = new JsonObject();
        o.addProperty("mac", l.id);
        o.addProperty("alias", l.name);
        o.addProperty("mcu", l.mcu);
        o.addProperty("rf", l.rf);
        o.addProperty("designid", l.designId);
        o.addProperty("advertisingkey", b64(s.advertisingKey()));
        byte[] payload = s.payload(u.name, longOf(k.start), longOf(k.end), permissions, k.remote);
        o.addProperty("PLEK", b64(s.plekFor(u.name)));
        o.addProperty("payload", b64(payload));
        o.addProperty("payload_size", String.valueOf(payload.length));
        o.addProperty("can_share", admin ? 1 : 0);
        o.addProperty("can_delete", admin ? 1 : 0);
        o.addProperty("can_remote", k.remote);
        o.addProperty("permissions", permissions);
        o.addProperty("external_type", 0);
        User owner = user(l.owner);
        o.addProperty("domain", owner != null ? owner.domain : "");
        o.addProperty("vstart", k.start);
        o.addProperty("start", k.start);
        o.addProperty("end", k.end);
        o.addProperty("timezone", l.timezone);
        o.add("link", linkJson(l, k));
        return o;
    }

    private static int v3Perms(boolean admin) {
        return LockSecrets.PERM_OPERATE | LockSecrets.PERM_TIME_UPDATE
                | (admin ? LockSecrets.PERM_LOCK_CONFIGURE | LockSecrets.PERM_DISENROLL | LockSecrets.PERM_OUTPUTS_SET_SETTINGS : 0);
    }

    private static JsonArray permissionList(int perms, boolean withId) {
        String[] names = {"afi_lock_operate", "afi_time_update", "afi_lock_configure", "afi_disenroll", "afi_outputs_set_settings"};
        int[] ids = {1, 5, 2, 3, 4};
        JsonArray a = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            if ((perms & (1 << i)) != 0) {
                JsonObject p = new JsonObject();
                if (withId) p.addProperty("id", ids[i]);
                p.addProperty("name", names[i]);
                a.add(p);
            }
        }
        return a;
    }

    private JsonObject product(Lock l) {
        JsonObject fw = new JsonObject();
        fw.addProperty("firmware_version", l.firmware);
        fw.addProperty("variation", l.variation);
        fw.addProperty("pcb_version", l.pcb);
        String latest = latestFirmware(l.pcb);
        fw.addProperty("updates", latest != null && VERSIONS.compare(latest, l.firmware) > 0);
        JsonObject p = new JsonObject();
        p.addProperty("name", productName(l.productType));
        p.addProperty("type", l.productType);
        p.add("firmware", fw);
        return p;
    }

    private byte[] loginToken(Lock l, User u, Link k) {
        return LockSecrets.of(l.id).loginToken(LockSecrets.serialBytes(u.node), longOf(k.start), longOf(k.end),
                v3Perms("AL".equals(k.role)));
    }

    private JsonObject v3Key(Lock l, User u, Link k) {
        boolean admin = "AL".equals(k.role);
        JsonObject o = new JsonObject();
        o.addProperty("serial_number", l.id);
        o.addProperty("name", l.name);
        o.addProperty("advertising_key", b64(LockSecrets.of(l.id).advertisingKey()));
        o.addProperty("login_token", b64(loginToken(l, u, k)));
        o.add("product", product(l));
        JsonObject usr = new JsonObject();
        usr.addProperty("can_share", admin ? 1 : 0);
        usr.addProperty("can_delete", admin ? 1 : 0);
        usr.addProperty("can_remote", k.remote);
        JsonObject ext = new JsonObject();
        ext.addProperty("source", 0);
        usr.add("external", ext);
        o.add("user", usr);
        o.add("permissions", permissionList(v3Perms(admin), true));
        o.addProperty("valid_from", longOf(k.start));
        o.addProperty("valid_to", longOf(k.end));
        o.addProperty("timezone", l.timezone);
        o.add("link", linkJson(l, k));
        return o;
    }

    private Reply node(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("serial_number", auth(r).node);
        return Reply.json(200, o);
    }

    private Reply loginTokens(Req r) {
        User u = auth(r);
        JsonArray a = new JsonArray();
        for (Lock l : locks.values()) {
            if (!l.enrolled || !l.v3) continue;
            Link k = effectiveLink(l, u.name);
            if (k == null || !live(k)) continue;
            JsonObject dev = new JsonObject();
            dev.addProperty("serial_number", l.id);
            dev.addProperty("name", l.name);
            dev.addProperty("device_type", deviceType(l.productType));
            JsonObject meta = new JsonObject();
            meta.add("permissions", permissionList(v3Perms("AL".equals(k.role)), false));
            JsonObject t = new JsonObject();
            t.add("device", dev);
            t.add("metadata", meta);
            t.addProperty("broadcast_key", b64(LockSecrets.of(l.id).advertisingKey()));
            t.addProperty("blob", b64(loginToken(l, u, k)));
            a.add(t);
        }
        return Reply.json(200, a);
    }

    // ---- C: remote operation, log ----

    private Reply remote(Req r, String id, String state, int eventId) {
        User u = auth(r);
        Lock l = lock(id);
        Link k = effectiveLink(l, u.name);
        if (k == null || !live(k)) throw new HttpError(404, "no such lock");
        if (k.remote < 1) throw new HttpError(403, "no remote access");
        l.remoteState = state;
        JsonObject entry = new JsonObject();
        entry.addProperty("mac", l.id);
        entry.addProperty("eventid", eventId);
        entry.addProperty("remote", 1);
        addActivity(l, u, entry);
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        return Reply.json(200, o);
    }

    private Reply remoteStateOf(Req r, String id) {
        User u = auth(r);
        Lock l = lock(id);
        if (effectiveLink(l, u.name) == null) throw new HttpError(404, "no such lock");
        JsonObject o = new JsonObject();
        o.addProperty("state", l.remoteState == null ? "unknown" : l.remoteState);
        return Reply.json(200, o);
    }

    private void addActivity(Lock l, User u, JsonObject entry) {
        JsonObject a = new JsonObject();
        a.addProperty("timestamp", now());
        a.addProperty("user", u.name);
        a.add("entry", entry);
        l.activities.add(a);
    }

    private Reply postActivity(Req r, String id) {
        User u = auth(r);
        Lock l = lock(id);
        if (effectiveLink(l, u.name) == null) throw new HttpError(403, "no key for this lock");
        JsonObject b = body(r);
        JsonObject entry = b.has("log") && b.get("log").isJsonObject() ? b.getAsJsonObject("log").deepCopy() : b.deepCopy();
        if (entry.has("eventid")) entry.addProperty("eventid", intOf(entry, "eventid", 0));
        addActivity(l, u, entry);
        return Reply.json(204, (String) null);
    }

    synchronized JsonArray activitiesOf(String id) {
        Lock l = locks.get(id.toLowerCase());
        JsonArray a = new JsonArray();
        if (l != null) for (int i = l.activities.size() - 1; i >= 0; i--) a.add(l.activities.get(i));
        return a;
    }

    private Reply getActivities(Req r, String id) {
        User u = auth(r);
        Lock l = lock(id);
        adminLink(u, l);
        JsonArray all = activitiesOf(l.id), out = new JsonArray();
        int max = r.query.containsKey("entries") ? (int) longOf(r.query.get("entries")) : Integer.MAX_VALUE;
        for (int i = 0; i < all.size() && i < max; i++) out.add(all.get(i));
        JsonObject o = new JsonObject();
        o.add("activities", out);
        return Reply.json(200, o);
    }

    // ---- D: lock users and groups ----

    private JsonObject lockUserJson(Link k) {
        JsonObject o = new JsonObject();
        if (k.user != null) o.addProperty("user", k.user);
        o.addProperty("role", k.role);
        o.addProperty("name", k.user != null ? k.user : k.group);
        o.addProperty("type", k.user != null ? "user" : "group");
        o.addProperty("start", k.start);
        o.addProperty("end", k.end);
        o.addProperty("weekdays", k.weekdays);
        o.addProperty("dailystart", k.dailystart);
        o.addProperty("dailyend", k.dailyend);
        o.addProperty("remote", k.remote);
        o.addProperty("interval", k.interval);
        o.addProperty("timezone", k.timezone);
        o.addProperty("watch", k.watch);
        return o;
    }

    private Reply lockUsers(Req r, String id) {
        User u = auth(r);
        Lock l = lock(id);
        adminLink(u, l);
        JsonArray a = new JsonArray();
        for (Link k : l.users.values()) a.add(lockUserJson(k));
        JsonObject o = new JsonObject();
        o.add("links", a);
        return Reply.json(200, o);
    }

    private Reply lockGroups(Req r, String id) {
        User u = auth(r);
        Lock l = lock(id);
        adminLink(u, l);
        JsonArray a = new JsonArray();
        for (Link k : l.groups.values()) a.add(lockUserJson(k));
        JsonObject o = new JsonObject();
        o.add("links", a);
        return Reply.json(200, o);
    }

    private static void applySchedule(Link k, JsonObject b) {
        if (str(b, "interval") != null) k.interval = str(b, "interval");
        if (str(b, "timezone") != null) k.timezone = str(b, "timezone");
        k.start = str(b, "start") != null ? String.valueOf(longOf(str(b, "start"))) : "0";
        k.end = str(b, "end") != null ? String.valueOf(longOf(str(b, "end"))) : "0";
        k.weekdays = str(b, "weekdays") != null ? str(b, "weekdays") : "";
        k.dailystart = str(b, "dailystart") != null ? str(b, "dailystart") : "";
        k.dailyend = str(b, "dailyend") != null ? str(b, "dailyend") : "";
    }

    private Reply linkUser(Req r, String id, String name) {
        User caller = auth(r);
        Lock l = lock(id);
        adminLink(caller, l);
        User target = user(name);
        if (target == null) throw new HttpError(404, "no such user");
        JsonObject b = body(r);
        String key = target.name.toLowerCase();
        Link k = l.users.get(key);
        boolean isNew = k == null;
        if (isNew) {
            k = new Link();
            k.user = key;
            // an administrator account of the owner's domain becomes an administrator of the lock
            k.role = "AL".equals(target.role) && target.domain.equalsIgnoreCase(user(l.owner).domain) ? "AL" : "U";
        }
        if (!key.equalsIgnoreCase(l.owner)) {
            applySchedule(k, b);
            k.remote = intOf(b, "remote", k.remote);
        }
        k.watch = intOf(b, "watch", k.watch);
        l.users.put(key, k);
        if (isNew && target != caller) {
            JsonObject adv = new JsonObject();
            adv.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            adv.addProperty("timestamp", String.valueOf(now()));
            adv.addProperty("body", caller.name + "'s " + l.name);
            adv.addProperty("template", "inviteshadow");
            JsonArray controls = new JsonArray();
            for (String c : new String[]{"ok", "cancel"}) {
                JsonObject ctl = new JsonObject();
                ctl.addProperty("id", c);
                controls.add(ctl);
            }
            adv.add("controls", controls);
            adv.addProperty("lock", l.id);
            target.advertisements.add(adv);
        }
        JsonObject o = new JsonObject();
        o.add("link", lockUserJson(k));
        return Reply.json(200, o);
    }

    private Reply unlinkUser(Req r, String id, String name) {
        User caller = auth(r);
        Lock l = lock(id);
        adminLink(caller, l);
        if (name.equalsIgnoreCase(l.owner)) throw new HttpError(403, "the owner stays on the lock");
        if (l.users.remove(name.toLowerCase()) == null) throw new HttpError(404, "no such lock user");
        forgetKey(l, name);
        return Reply.json(200, "{}");
    }

    private Reply linkGroup(Req r, String id, String name) {
        User caller = auth(r);
        Lock l = lock(id);
        adminLink(caller, l);
        Group g = group(user(l.owner).domain, name);
        if (g == null) throw new HttpError(404, "no such group");
        Link k = l.groups.get(g.name.toLowerCase());
        if (k == null) {
            k = new Link();
            k.group = g.name;
        }
        applySchedule(k, body(r));
        l.groups.put(g.name.toLowerCase(), k);
        JsonObject o = new JsonObject();
        o.add("link", lockUserJson(k));
        return Reply.json(200, o);
    }

    private Reply unlinkGroup(Req r, String id, String name) {
        User caller = auth(r);
        Lock l = lock(id);
        adminLink(caller, l);
        if (l.groups.remove(name.toLowerCase()) == null) throw new HttpError(404, "no such lock group");
        return Reply.json(200, "{}");
    }

    // ---- E: domain groups ----

    private Group domainGroup(User caller, String name) {
        Group g = group(caller.domain, name);
        if (g == null) throw new HttpError(404, "no such group");
        return g;
    }

    private Reply domainGroups(Req r) {
        User caller = auth(r);
        JsonObject o = new JsonObject();
        for (Group g : groups.values()) {
            if (!g.domain.equalsIgnoreCase(caller.domain)) continue;
            JsonObject e = new JsonObject();
            e.addProperty("name", g.name);
            e.addProperty("type", g.type);
            e.addProperty("user", g.name);
            e.addProperty("role", "");
            e.addProperty("members", String.valueOf(g.members.size()));
            o.add(g.name, e);
        }
        return Reply.json(200, o);
    }

    private Reply createGroup(Req r, String name) {
        User caller = auth(r);
        if (!"AL".equals(caller.role)) throw new HttpError(403, "only an administrator manages groups");
        if (group(caller.domain, name) != null) throw new HttpError(409, "group exists");
        Group g = new Group();
        g.domain = caller.domain.toLowerCase();
        g.name = name;
        String type = str(body(r), "type");
        if (type != null) g.type = type;
        groups.put(g.domain + "/" + name.toLowerCase(), g);
        return Reply.json(200, "{}");
    }

    private Reply deleteGroup(Req r, String name) {
        User caller = auth(r);
        if (!"AL".equals(caller.role)) throw new HttpError(403, "only an administrator manages groups");
        Group g = domainGroup(caller, name);
        groups.remove(g.domain + "/" + g.name.toLowerCase());
        for (Lock l : locks.values()) {
            User owner = user(l.owner);
            if (owner != null && owner.domain.equalsIgnoreCase(g.domain)) l.groups.remove(g.name.toLowerCase());
        }
        return Reply.json(200, "{}");
    }

    private Reply groupMembers(Req r, String name) {
        Group g = domainGroup(auth(r), name);
        JsonObject members = new JsonObject();
        for (String m : g.members) {
            User u = user(m);
            JsonObject e = new JsonObject();
            e.addProperty("user", u.name);
            e.addProperty("role", u.role);
            members.add(u.name, e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", g.name);
        o.addProperty("type", g.type);
        o.add("members", members);
        return Reply.json(200, o);
    }

    private Reply groupMember(Req r, String name, boolean add) {
        User caller = auth(r);
        if (!"AL".equals(caller.role)) throw new HttpError(403, "only an administrator manages groups");
        Group g = domainGroup(caller, name);
        String who = str(body(r), "users");
        User u = user(who);
        if (u == null || !u.domain.equalsIgnoreCase(caller.domain)) throw new HttpError(404, "no such user in the domain");
        if (add) g.members.add(u.name.toLowerCase());
        else if (!g.members.remove(u.name.toLowerCase())) throw new HttpError(404, "not a member");
        return Reply.json(200, "{}");
    }

    // ---- F: lock settings, firmware ----

    private Reply editLock(Req r, String id) {
        User caller = auth(r);
        Lock l = lock(id);
        adminLink(caller, l);
        JsonObject b = body(r);
        if (str(b, "name") != null) l.name = str(b, "name");
        if (str(b, "alias") != null) l.name = str(b, "alias");
        if (str(b, "timezone") != null) {
            if (!str(b, "timezone").isEmpty() && !ZoneId.getAvailableZoneIds().contains(str(b, "timezone"))) {
                throw new HttpError(422, "unknown timezone");
            }
            l.timezone = str(b, "timezone");
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", l.name);
        o.addProperty("timezone", l.timezone);
        return Reply.json(200, o);
    }

    private Reply deleteLock(Req r, String id, int okCode) {
        User caller = auth(r);
        Lock l = locks.get(id.toLowerCase());
        if (l != null && !l.enrolled && caller.name.equalsIgnoreCase(l.pendingUser)) {
            l.pendingUser = null;   // rollback of an enrollment that did not finish
            return Reply.json(okCode, okCode == 204 ? null : "{}");
        }
        l = lock(id);
        adminLink(caller, l);
        resetLock(l);
        return Reply.json(okCode, okCode == 204 ? null : "{}");
    }

    private Reply timezones() {
        JsonArray a = new JsonArray();
        Instant at = Instant.now();
        for (String z : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
            if (!z.contains("/") || z.startsWith("Etc/") || z.startsWith("SystemV/")) continue;
            ZoneOffset off = ZoneId.of(z).getRules().getOffset(at);
            JsonObject o = new JsonObject();
            o.addProperty("name", z);
            o.addProperty("display_name", "(UTC" + (off.getTotalSeconds() == 0 ? "+00:00" : off.getId()) + ") " + z.replace('_', ' '));
            a.add(o);
        }
        return Reply.json(200, a);
    }

    static final Comparator<String> VERSIONS = (a, b) -> {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? longOf(x[i]) : 0, q = i < y.length ? longOf(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    };

    void publishFirmware(String pcb, String version) {
        firmware.computeIfAbsent(pcb, k -> new TreeSet<>(VERSIONS)).add(version);
    }

    private String latestFirmware(String pcb) {
        TreeSet<String> v = firmware.get(pcb);
        return v == null || v.isEmpty() ? null : v.last();
    }

    private Reply firmwareGet(Req r) {
        String[] s = r.segments;
        if (!s[1].equals("v1") || !s[2].equals("PelratroV3")) throw new HttpError(404, "no such product");
        String pcb = s[3];
        if (s[4].equals("latest")) {
            String v = latestFirmware(pcb);
            if (v == null) throw new HttpError(404, "no firmware for this pcb");
            JsonObject o = new JsonObject();
            o.addProperty("version", v);
            o.addProperty("url", r.base + "/Firmware/v1/PelratroV3/" + pcb + "/" + v + ".zip");
            return Reply.json(200, o);
        }
        if (s[4].endsWith(".zip")) {
            String v = s[4].substring(0, s[4].length() - 4);
            if (firmware.get(pcb) == null || !firmware.get(pcb).contains(v)) throw new HttpError(404, "no such firmware");
            Reply z = new Reply();
            z.code = 200;
            z.type = "application/zip";
            z.body = firmwareZip(pcb, v);
            return z;
        }
        throw new HttpError(404, "no such firmware");
    }

    /** A Nordic DFU package: manifest.json, app.bin (the image) and app.dat (init packet: size and SHA-256 of the image). */
    static byte[] firmwareZip(String pcb, String version) {
        try {
            // The app.bin built here is filler, not a firmware image a board could run. It is the
            // ASCII header followed by a chain of SHA-256 blocks, each block the hash of the one
            // before it, stopping at the first length of 4096 bytes or more.
            byte[] header = ("PELRATRO-V3 pcb=" + pcb + " fw=" + version + "\n").getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream img = new ByteArrayOutputStream();
            img.write(header);
            byte[] block = MessageDigest.getInstance("SHA-256").digest(header);
            while (img.size() < 4096) {
                img.write(block);
                block = MessageDigest.getInstance("SHA-256").digest(block);
            }
            byte[] bin = img.toByteArray();
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(bin);
            ByteArrayOutputStream dat = new ByteArrayOutputStream();
            // This app.dat is a made-up layout, not the init packet layout that Nordic's nrfutil
            // writes. It holds "DAT1", the image length as four big-endian bytes, then the image's
            // SHA-256.
            dat.write("DAT1".getBytes(StandardCharsets.US_ASCII));
            dat.write(new byte[]{(byte) (bin.length >> 24), (byte) (bin.length >> 16), (byte) (bin.length >> 8), (byte) bin.length});
            dat.write(sha);
            String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"},"
                    + "\"dfu_version\":0.5,\"version\":\"" + version + "\",\"pcb_version\":\"" + pcb + "\"}}";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("app.bin"));
                zip.write(bin);
                zip.putNextEntry(new ZipEntry("app.dat"));
                zip.write(dat.toByteArray());
            }
            return out.toByteArray();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply deviceAlias(Req r, String serial) {
        User caller = auth(r);
        Lock l = lock(serial);
        adminLink(caller, l);
        String v = str(body(r), "value");
        if (v == null) throw new HttpError(422, "value required");
        l.name = v;
        return Reply.json(200, "{}");
    }

    // ---- G: install ----

    private JsonObject discoveryJson(Lock l) {
        JsonObject o = new JsonObject();
        o.addProperty("serial_number", l.id);
        o.addProperty("device_type", deviceType(l.productType));
        o.addProperty("enroll_state", l.enrolled ? "enrolled" : "not_enrolled");
        o.addProperty("enrolled", l.enrolled);
        JsonObject p = new JsonObject();
        p.addProperty("name", deviceType(l.productType));
        p.addProperty("type", l.productType);
        p.addProperty("version", l.firmware);
        o.add("product", p);
        return o;
    }

    private Reply discoveries(Req r) {
        auth(r);
        JsonElement d = body(r).get("devices");
        if (d != null && d.isJsonPrimitive()) d = JsonParser.parseString(d.getAsString());
        if (d == null || !d.isJsonArray()) throw new HttpError(422, "devices required");
        JsonArray out = new JsonArray();
        for (JsonElement e : d.getAsJsonArray()) {
            String serial = e.isJsonObject() ? str(e.getAsJsonObject(), "serial_number") : e.getAsString();
            if (serial == null) continue;
            out.add(discoveryJson(device(serial)));
        }
        JsonObject o = new JsonObject();
        o.add("devices", out);
        return Reply.json(200, o);
    }

    private Reply enrollmentToken(Req r, String serial) {
        User u = auth(r);
        Lock l = device(serial);
        if (l.enrolled) throw new HttpError(409, "already enrolled");
        l.pendingUser = u.name.toLowerCase();
        l.pendingSecret = LockSecrets.random(16);
        l.pendingNonce = LockSecrets.random(16);
        l.pendingConfirmed = false;
        JsonObject o = new JsonObject();
        o.addProperty("enrollment_token", b64(LockSecrets.enrollmentToken(l.id, l.pendingSecret, l.pendingNonce)));
        return Reply.json(200, o);
    }

    private Reply enrollmentConfirmation(Req r, String serial) {
        User u = auth(r);
        Lock l = locks.get(serial.toLowerCase());
        if (l == null || l.enrolled || !u.name.equalsIgnoreCase(l.pendingUser)) throw new HttpError(404, "no enrollment in progress");
        String result = str(body(r), "enrollment_result_token");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(result == null ? "" : result.replace("\\", ""));
        } catch (IllegalArgumentException e) {
            throw new HttpError(422, "bad enrollment_result_token");
        }
        if (!LockSecrets.checkEnrollmentResult(l.id, l.pendingSecret, l.pendingNonce, bytes)) {
            throw new HttpError(422, "enrollment result does not match the enrollment token");
        }
        l.pendingConfirmed = true;
        JsonObject o = new JsonObject();
        o.addProperty("enrollment_confirmation_token", b64(LockSecrets.confirmationToken(l.id, l.pendingSecret, l.pendingNonce)));
        return Reply.json(200, o);
    }

    private Reply editDevice(Req r, String serial) {
        User u = auth(r);
        Lock l = locks.get(serial.toLowerCase());
        if (l == null) throw new HttpError(404, "no such device");
        JsonObject b = body(r);
        if (!l.enrolled) {
            if (!u.name.equalsIgnoreCase(l.pendingUser) || !l.pendingConfirmed) throw new HttpError(403, "enrollment not confirmed");
            LockSecrets.newV3(l.id, l.pendingSecret);
            l.pendingUser = null;
            l.enrolled = true;
            l.owner = u.name.toLowerCase();
            l.users.put(l.owner, ownerLink(l.owner));
        } else {
            adminLink(u, l);
        }
        if (str(b, "name") != null && !str(b, "name").isEmpty()) l.name = str(b, "name");
        if (str(b, "firmware") != null && !str(b, "firmware").isEmpty()) l.firmware = str(b, "firmware");
        if (str(b, "rf") != null && !str(b, "rf").isEmpty()) l.rf = str(b, "rf");
        return Reply.json(200, discoveryJson(l));
    }

    private Reply includeV2(Req r, String mac) {
        User u = auth(r);
        Lock l = locks.get(mac.toLowerCase());
        if (l != null && l.enrolled) throw new HttpError(409, "already included");
        JsonObject b = body(r);
        byte[] slek = null;
        if (str(b, "slek") != null) {
            try {
                slek = Base64.getMimeDecoder().decode(str(b, "slek"));
            } catch (IllegalArgumentException e) {
                slek = null;
            }
            if (slek == null || slek.length != 16) throw new HttpError(422, "slek must be 16 bytes");
        }
        seedLockV2(u.name, mac, intOf(b, "designid", 9), str(b, "mcu") != null ? str(b, "mcu") : "", str(b, "alias"), slek);
        Lock n = locks.get(mac.toLowerCase());
        n.timezone = "";
        if (str(b, "rf") != null) n.rf = str(b, "rf");
        return Reply.json(200, v2Key(n, u, n.users.get(u.name.toLowerCase())));
    }

    // ---- H: advertisements ----

    private JsonArray advertisements(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject o : u.advertisements) a.add(o);
        return a;
    }

    private Reply answerAdvertisement(Req r, String token) {
        User u = auth(r);
        JsonObject adv = null;
        for (JsonObject o : u.advertisements) if (token.equals(str(o, "token"))) adv = o;
        if (adv == null) throw new HttpError(404, "no such advertisement");
        JsonElement resp = body(r).get("response");
        if (resp != null && resp.isJsonPrimitive()) resp = JsonParser.parseString(resp.getAsString());
        if (resp == null || !resp.isJsonObject()) throw new HttpError(422, "response required");
        if (resp.getAsJsonObject().has("cancel")) {
            Lock l = locks.get(str(adv, "lock").toLowerCase());
            if (l != null && l.enrolled && !u.name.equalsIgnoreCase(l.owner) && l.users.remove(u.name.toLowerCase()) != null) {
                forgetKey(l, u.name);
            }
        }
        u.advertisements.remove(adv);
        return Reply.json(200, "{}");
    }

    // ---- I, B4, B5, C6: notification service ----

    private User fbUser(JsonObject b) {
        User u = tokenUser(str(b, "token"));
        if (u == null) throw new HttpError(401, "invalid or expired token");
        if (str(b, "username") == null || !fbkey(u.name).equals(str(b, "username").toUpperCase())) {
            throw new HttpError(403, "username does not match the token");
        }
        return u;
    }

    private static Reply ok() {
        return Reply.json(200, "\"OK\"");
    }

    private Reply firebase(Req r, String name) {
        JsonObject b = body(r);
        switch (name) {
            case "storefcmtoken": {
                User u = fbUser(b);
                if (str(b, "fcmtoken") == null) throw new HttpError(422, "fcmtoken required");
                u.fcmTokens.add(str(b, "fcmtoken"));
                return ok();
            }
            case "removefcmtoken":
                fbUser(b).fcmTokens.clear();
                return ok();
            case "getaliasdict": {
                User u = fbUser(b);
                Map<String, String> m = aliases.getOrDefault(fbkey(u.name), new TreeMap<>());
                return Reply.json(200, new Gson().toJson(m));
            }
            case "storealias":
            case "removealias": {
                User u = fbUser(b);
                String real = str(b, "userreal");
                if (real == null) throw new HttpError(422, "userreal required");
                Map<String, String> m = aliases.computeIfAbsent(fbkey(u.name), k -> new TreeMap<>());
                String alias = str(b, "useralias");
                if (name.equals("removealias") || alias == null || alias.isEmpty()) m.remove(real.toUpperCase());
                else m.put(real.toUpperCase(), alias);
                return ok();
            }
            case "watchuser":
            case "removewatchuser":
            case "watchuserlookup": {
                User u = fbUser(b);
                String lock = str(b, "lock"), watched = str(b, "usertowatch");
                if (lock == null || watched == null) throw new HttpError(422, "lock and usertowatch required");
                String w = lock.toUpperCase() + "|" + fbkey(u.name) + "|" + watched.toUpperCase();
                if (name.equals("watchuser")) {
                    watches.add(w);
                    String alias = str(b, "usertowatchalias");
                    if (alias != null && !alias.isEmpty()) {
                        aliases.computeIfAbsent(fbkey(u.name), k -> new TreeMap<>()).putIfAbsent(watched.toUpperCase(), alias);
                    }
                    return ok();
                }
                if (name.equals("removewatchuser")) {
                    watches.remove(w);
                    return ok();
                }
                return watches.contains(w) ? ok() : Reply.json(200, "\"NO\"");
            }
            case "sendpushevent":
                return sendPushEvent(b);
            case "lookup_authlocks_SOU_authlocks_V3": {
                JsonElement req = b.get("locks");
                if (req == null || !req.isJsonObject()) throw new HttpError(422, "locks required");
                JsonObject out = new JsonObject();
                for (String serial : req.getAsJsonObject().keySet()) {
                    JsonObject e = new JsonObject();
                    e.addProperty("blockedreason", blocked.getOrDefault(serial.toLowerCase(), ""));
                    out.add(serial, e);
                }
                JsonObject o = new JsonObject();
                o.add("locks", out);
                return Reply.json(200, o);
            }
            case "add_SOU_authlocks_V3_purchase": {
                if (!PURCHASE_SECRET.equals(str(b, "secret"))) throw new HttpError(403, "wrong secret");
                String lock = str(b, "lock");
                if (lock == null || lock.isEmpty() || str(b, "transactionIdentifier") == null) {
                    throw new HttpError(422, "lock and transactionIdentifier required");
                }
                blocked.remove(lock.toLowerCase());
                JsonObject p = b.deepCopy();
                p.remove("secret");
                p.addProperty("time", now());
                purchases.add(p);
                JsonObject o = new JsonObject();
                o.addProperty("lock", lock);
                o.addProperty("blockedreason", "");
                return Reply.json(200, o);
            }
            default:
                throw new HttpError(404, "no such endpoint");
        }
    }

    private Reply sendPushEvent(JsonObject b) {
        User actor = fbUser(b);
        String lock = str(b, "lock"), event = str(b, "event");
        if (lock == null || event == null) throw new HttpError(422, "lock and event required");
        String actorKey = fbkey(actor.name);
        int sent = 0;
        for (String w : watches) {
            String[] p = w.split("\\|", -1);
            if (!p[0].equals(lock.toUpperCase()) || !p[2].equals(actorKey)) continue;
            for (User to : users.values()) {
                if (!fbkey(to.name).equals(p[1])) continue;
                String who = aliases.getOrDefault(p[1], new TreeMap<>()).getOrDefault(actorKey, actor.name);
                String lockname = str(b, "lockname") != null ? str(b, "lockname") : lock;
                JsonObject e = new JsonObject();
                e.addProperty("to", to.name);
                e.addProperty("from", actor.name);
                e.addProperty("lock", lock.toUpperCase());
                e.addProperty("lockname", lockname);
                e.addProperty("event", event);
                e.addProperty("time", now());
                e.addProperty("body", who + (event.equalsIgnoreCase("LOCK") ? " locked " : " unlocked ") + lockname);
                JsonArray fcm = new JsonArray();
                for (String t : to.fcmTokens) fcm.add(t);
                e.add("fcmtokens", fcm);
                pushEvents.add(e);
                sent++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("sent", sent);
        return Reply.json(200, o);
    }

    // ---- E7, J: legacy query API at the root ----

    private Reply legacy(Req r) {
        Map<String, String> q = r.query;
        User u = checkPassword(q.get("idu"), q.get("idp"));
        if (u == null) throw new HttpError(401, "invalid username or password");
        String cmd = q.get("cmd");
        if (cmd.equals("group.rename")) {
            Group g = domainGroup(u, q.getOrDefault("name", ""));
            String newName = q.get("newname");
            if (newName == null || newName.isEmpty()) return result(422);
            if (group(u.domain, newName) != null) return result(409);
            groups.remove(g.domain + "/" + g.name.toLowerCase());
            String old = g.name;
            g.name = newName;
            groups.put(g.domain + "/" + newName.toLowerCase(), g);
            for (Lock l : locks.values()) {
                User owner = user(l.owner);
                Link k = owner != null && owner.domain.equalsIgnoreCase(g.domain) ? l.groups.remove(old.toLowerCase()) : null;
                if (k != null) {
                    k.group = newName;
                    l.groups.put(newName.toLowerCase(), k);
                }
            }
            return result(0);
        }
        if (!cmd.startsWith("airbnb.")) throw new HttpError(404, "no such command");
        Airbnb a = airbnb.computeIfAbsent(u.name.toLowerCase(), k -> new Airbnb());
        String lockId = q.get("lock");
        if (lockId != null && !lockId.isEmpty()) adminLink(u, lock(lockId));
        String lockKey = lockId == null ? "" : lockId.toLowerCase();
        String listing = q.get("listing_id");
        JsonObject o = new JsonObject();
        switch (cmd) {
            case "airbnb.authenticate":
                if (a.authenticated && !a.expired) {
                    o.addProperty("response", "OK");
                } else {
                    a.state = UUID.randomUUID().toString().replace("-", "");
                    o.addProperty("response", r.base + "/airbnb/oauth?state=" + a.state);
                }
                return Reply.json(200, o);
            case "airbnb.clearall":
                a.authenticated = false;
                a.expired = false;
                for (String id : a.listings.keySet()) {
                    String l = listingLock.remove(id);
                    if (l != null) lockListing.remove(l);
                }
                o.addProperty("response", "OK");
                return Reply.json(200, o);
            default:
        }
        // the association is the server's own record: known without a live Airbnb token
        if ((!a.authenticated || a.expired) && !cmd.equals("airbnb.isassociated")) return result(2);
        switch (cmd) {
            case "airbnb.listings": {
                JsonArray arr = new JsonArray();
                for (JsonObject l : a.listings.values()) arr.add(l);
                o.add("response", arr);
                return Reply.json(200, o);
            }
            case "airbnb.associate": {
                if (listing == null || !a.listings.containsKey(listing)) return result(404);
                String other = listingLock.get(listing);
                if (other != null && !other.equals(lockKey)) return result(114);
                String prev = lockListing.put(lockKey, listing);
                if (prev != null) listingLock.remove(prev);
                listingLock.put(listing, lockKey);
                return result(0);
            }
            case "airbnb.disassociate":
                if (listing != null && lockKey.equals(listingLock.get(listing))) {
                    listingLock.remove(listing);
                    lockListing.remove(lockKey);
                }
                return result(0);
            case "airbnb.isassociated": {
                JsonObject id = new JsonObject();
                id.addProperty("listing_id", lockListing.getOrDefault(lockKey, "0"));
                JsonObject ab = new JsonObject();
                ab.add("airbnb", id);
                o.add("response", ab);
                return Reply.json(200, o);
            }
            case "airbnb.reservations": {
                if (listing == null || !a.listings.containsKey(listing)) return result(404);
                JsonArray arr = new JsonArray();
                for (JsonObject e : a.reservations.getOrDefault(listing, new ArrayList<>())) arr.add(e);
                o.add("response", arr);
                return Reply.json(200, o);
            }
            default:
                throw new HttpError(404, "no such command");
        }
    }

    private static Reply result(int errorNo) {
        JsonObject res = new JsonObject();
        res.addProperty("error_no", errorNo);
        JsonObject o = new JsonObject();
        o.add("result", res);
        return Reply.json(200, o);
    }

    /** The consent page of the Airbnb OAuth link: opening it links the host account. */
    private Reply airbnbConsent(Req r) {
        String state = r.query.get("state");
        for (Airbnb a : airbnb.values()) {
            if (state != null && state.equals(a.state)) {
                a.authenticated = true;
                a.expired = false;
                a.state = null;
                Reply ok = new Reply();
                ok.code = 200;
                ok.type = "text/html; charset=utf-8";
                ok.body = "<html><body>Airbnb account linked. You can return to the app.</body></html>".getBytes(StandardCharsets.UTF_8);
                return ok;
            }
        }
        throw new HttpError(404, "unknown or used state");
    }

    // ---- test hooks ----

    synchronized boolean seedUser(String username, String password) {
        if (user(username) != null) return false;
        newUser(username, password, "AL", null).mail = username;
        return true;
    }

    synchronized void manufacture(String serial, String productType, String pcb, String fw) {
        Lock l = device(serial);
        l.productType = normalType(productType);
        if (pcb != null) l.pcb = pcb;
        if (fw != null) l.firmware = fw;
    }

    synchronized void seedLockV3(String owner, String serial, String productType, String name) {
        User u = user(owner);
        if (u == null) throw new IllegalArgumentException("no such user " + owner);
        Lock l = device(serial);
        if (productType != null) l.productType = normalType(productType);
        if (l.enrolled) throw new IllegalStateException("already enrolled " + serial);
        LockSecrets.newV3(l.id, LockSecrets.random(16));
        l.enrolled = true;
        l.owner = u.name.toLowerCase();
        l.name = name == null ? "" : name;
        l.timezone = "Europe/Copenhagen";
        l.users.put(l.owner, ownerLink(l.owner));
    }

    synchronized void seedLockV2(String owner, String mac, int designId, String mcu, String name, byte[] slek) {
        User u = user(owner);
        if (u == null) throw new IllegalArgumentException("no such user " + owner);
        Lock l = new Lock();
        l.id = mac.toUpperCase();
        l.v3 = false;
        l.designId = designId;
        l.mcu = mcu;
        l.name = name == null ? "" : name;
        l.timezone = "Europe/Copenhagen";
        l.enrolled = true;
        l.owner = u.name.toLowerCase();
        l.users.put(l.owner, ownerLink(l.owner));
        LockSecrets.newV2(l.id, slek != null ? slek : LockSecrets.random(16));
        locks.put(l.id.toLowerCase(), l);
    }

    synchronized void expireToken(String access) {
        Token t = tokens.get(access);
        if (t != null) t.expires = 0;
    }

    synchronized void expireTokensOf(String username) {
        for (Token t : tokens.values()) if (t.user.equalsIgnoreCase(username)) t.expires = 0;
    }

    synchronized String accessTokenOf(String username) {
        String found = null;
        for (Token t : tokens.values()) if (t.user.equalsIgnoreCase(username) && t.expires > now()) found = t.access;
        return found;
    }

    synchronized void blockLock(String serial, String reason) {
        if (reason == null || reason.isEmpty()) blocked.remove(serial.toLowerCase());
        else blocked.put(serial.toLowerCase(), reason);
    }

    synchronized String passwordResetToken(String username) {
        String found = null;
        for (Map.Entry<String, String> e : resets.entrySet()) if (e.getValue().equalsIgnoreCase(username)) found = e.getKey();
        return found;
    }

    synchronized boolean completePasswordReset(String token, String newPassword) {
        String name = resets.remove(token);
        User u = user(name);
        if (u == null) return false;
        setPassword(u, newPassword);
        return true;
    }

    synchronized List<String> fcmTokensOf(String username) {
        User u = user(username);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.fcmTokens);
    }

    synchronized JsonArray pushEvents(String username) {
        JsonArray a = new JsonArray();
        for (JsonObject e : pushEvents) if (username.equalsIgnoreCase(str(e, "to"))) a.add(e);
        return a;
    }

    synchronized String remoteState(String id) {
        Lock l = locks.get(id.toLowerCase());
        return l == null ? null : l.remoteState;
    }

    synchronized void airbnbAddListing(String username, String id, String name, String pictureUrl) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("name", name);
        l.addProperty("picture_url", pictureUrl);
        airbnb.computeIfAbsent(username.toLowerCase(), k -> new Airbnb()).listings.put(id, l);
    }

    synchronized void airbnbAddReservation(String username, String listing, String code, long start, long end, String guest) {
        JsonObject e = new JsonObject();
        e.addProperty("confirmation_code", code);
        e.addProperty("start_date", String.valueOf(start));
        e.addProperty("end_date", String.valueOf(end));
        e.addProperty("guest_email", guest);
        airbnb.computeIfAbsent(username.toLowerCase(), k -> new Airbnb()).reservations
                .computeIfAbsent(listing, k -> new ArrayList<>()).add(e);
    }

    synchronized void airbnbExpire(String username) {
        Airbnb a = airbnb.get(username.toLowerCase());
        if (a != null) a.expired = true;
    }
}
