/*
 * Stand-in for the vendor server's key material (part of stubs/server, not of the app).
 * The secrets of each lock live here, in one place, so a stand-in lock can be given the same
 * material through LockSecrets.of(id), and the token formats below are what such a lock checks.
 *
 * V3 (DMI) lock, id = serial "aa:bb:cc:dd:ee:ff":
 *   secret          16 random bytes, made at enrollment (carried to the lock in the enrollment token)
 *   advertising_key HMAC-SHA256(secret, "advertising")[0..16]
 *   enrollment token   "DLE1" | serial(6) | secret(16) | nonce(16)
 *   enrollment result  "DLR1" | serial(6) | nonce(16) | HMAC-SHA256(secret, "result" | nonce)[0..16]   (lock -> server)
 *   confirmation token "DLC1" | serial(6) | HMAC-SHA256(secret, "confirm" | nonce)[0..16]          (server -> lock)
 *   login token        "DLT1" | serial(6) | user node(6) | valid_from(4) | valid_to(4) | perms(2)
 *                      | HMAC-SHA256(secret, all before)[0..16]; times are epoch seconds, 0 = open; big endian
 *   perms bits: PERM_OPERATE, PERM_TIME_UPDATE, PERM_LOCK_CONFIGURE, PERM_DISENROLL, PERM_OUTPUTS_SET_SETTINGS
 *
 * V2 (MWM) lock, id = MAC "AA:BB:CC:DD:EE:FF":
 *   slek            16 bytes, the lock's second-layer key (sent by the app at inclusion)
 *   advertisingkey  HMAC-SHA256(slek, "advertising")[0..16] (the AES key of the advertisement block)
 *   PLEK            16 random bytes per user of the lock (the session secret: session key = nonce XOR PLEK)
 *   payload (PLCIR) AES/CBC/NoPadding, IV 0, key slek, over 32 bytes:
 *                   PLEK(16) | "PLCR" | valid_from(4) | valid_to(4) | permissions(1) | can_remote(1) | user index(2)
 */
package com.gallanor.stubs.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LockSecrets {

    public static final int PERM_OPERATE = 1;
    public static final int PERM_TIME_UPDATE = 2;
    public static final int PERM_LOCK_CONFIGURE = 4;
    public static final int PERM_DISENROLL = 8;
    public static final int PERM_OUTPUTS_SET_SETTINGS = 16;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, LockSecrets> ALL = new ConcurrentHashMap<>();

    public final String id;
    public final boolean v3;
    /** V3: the lock secret. */
    public byte[] secret;
    /** V2: the lock's second-layer encryption key. */
    public byte[] slek;
    /** Per user (lower-case username): the V2 PLEK. */
    public final Map<String, byte[]> plek = new LinkedHashMap<>();
    /** Per user (lower-case username): the index the V2 payload carries. */
    public final Map<String, Integer> userIndex = new LinkedHashMap<>();

    private LockSecrets(String id, boolean v3) {
        this.id = id;
        this.v3 = v3;
    }

    /** The material of one lock (V2 MAC or V3 serial, any case), or null when the server has none. */
    public static LockSecrets of(String id) {
        return ALL.get(id.toLowerCase());
    }

    static LockSecrets newV3(String serial, byte[] secret) {
        LockSecrets s = new LockSecrets(serial.toLowerCase(), true);
        s.secret = secret;
        ALL.put(s.id, s);
        return s;
    }

    static LockSecrets newV2(String mac, byte[] slek) {
        LockSecrets s = new LockSecrets(mac.toLowerCase(), false);
        s.slek = slek;
        ALL.put(s.id, s);
        return s;
    }

    static void remove(String id) {
        ALL.remove(id.toLowerCase());
    }

    static void clear() {
        ALL.clear();
    }

    public byte[] advertisingKey() {
        return Arrays.copyOf(hmac(v3 ? secret : slek, "advertising".getBytes(StandardCharsets.US_ASCII)), 16);
    }

    // ---- V3 ----

    public byte[] loginToken(byte[] userNode, long validFrom, long validTo, int perms) {
        ByteBuffer b = ByteBuffer.allocate(42);
        b.put("DLT1".getBytes(StandardCharsets.US_ASCII)).put(serialBytes(id)).put(userNode)
                .putInt((int) validFrom).putInt((int) validTo).putShort((short) perms);
        byte[] body = Arrays.copyOf(b.array(), 26);
        b.put(Arrays.copyOf(hmac(secret, body), 16));
        return b.array();
    }

    /** Lock side: the token's fields {user node, valid_from, valid_to, perms} when it is this lock's and genuine, else null. */
    public long[] checkLoginToken(byte[] token) {
        if (token == null || token.length != 42 || !new String(token, 0, 4, StandardCharsets.US_ASCII).equals("DLT1")
                || !Arrays.equals(Arrays.copyOfRange(token, 4, 10), serialBytes(id))
                || !Arrays.equals(Arrays.copyOfRange(token, 26, 42), Arrays.copyOf(hmac(secret, Arrays.copyOf(token, 26)), 16))) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(token, 10, 16);
        long node = 0;
        for (int i = 0; i < 6; i++) node = (node << 8) | (b.get() & 0xff);
        return new long[]{node, b.getInt() & 0xffffffffL, b.getInt() & 0xffffffffL, b.getShort() & 0xffff};
    }

    static byte[] enrollmentToken(String serial, byte[] secret, byte[] nonce) {
        return ByteBuffer.allocate(42).put("DLE1".getBytes(StandardCharsets.US_ASCII)).put(serialBytes(serial))
                .put(secret).put(nonce).array();
    }

    /** Lock side: the enrollment result a lock answers to an enrollment token (its secret is bytes 10..26 of the token). */
    public static byte[] enrollmentResult(byte[] enrollmentToken) {
        byte[] secret = Arrays.copyOfRange(enrollmentToken, 10, 26);
        byte[] nonce = Arrays.copyOfRange(enrollmentToken, 26, 42);
        return ByteBuffer.allocate(42).put("DLR1".getBytes(StandardCharsets.US_ASCII))
                .put(Arrays.copyOfRange(enrollmentToken, 4, 10)).put(nonce)
                .put(Arrays.copyOf(hmac(secret, concat("result".getBytes(StandardCharsets.US_ASCII), nonce)), 16)).array();
    }

    static boolean checkEnrollmentResult(String serial, byte[] secret, byte[] nonce, byte[] result) {
        return result != null && Arrays.equals(result, enrollmentResult(enrollmentToken(serial, secret, nonce)));
    }

    static byte[] confirmationToken(String serial, byte[] secret, byte[] nonce) {
        return ByteBuffer.allocate(26).put("DLC1".getBytes(StandardCharsets.US_ASCII)).put(serialBytes(serial))
                .put(Arrays.copyOf(hmac(secret, concat("confirm".getBytes(StandardCharsets.US_ASCII), nonce)), 16)).array();
    }

    /** Lock side: whether a confirmation token answers the given enrollment token. */
    public static boolean checkConfirmation(byte[] enrollmentToken, byte[] confirmation) {
        String serial = serialString(Arrays.copyOfRange(enrollmentToken, 4, 10));
        return Arrays.equals(confirmation, confirmationToken(serial, Arrays.copyOfRange(enrollmentToken, 10, 26),
                Arrays.copyOfRange(enrollmentToken, 26, 42)));
    }

    // ---- V2 ----

    byte[] plekFor(String user) {
        return plek.computeIfAbsent(user.toLowerCase(), u -> {
            userIndex.put(u, userIndex.size() + 1);
            return random(16);
        });
    }

    void forgetUser(String user) {
        plek.remove(user.toLowerCase());
    }

    public byte[] payload(String user, long validFrom, long validTo, int permissions, int canRemote) {
        byte[] plain = ByteBuffer.allocate(32).put(plekFor(user)).put("PLCR".getBytes(StandardCharsets.US_ASCII))
                .putInt((int) validFrom).putInt((int) validTo).put((byte) permissions).put((byte) canRemote)
                .putShort((short) (int) userIndex.get(user.toLowerCase())).array();
        return aes(Cipher.ENCRYPT_MODE, slek, plain);
    }

    /** Lock side: the 32 plain bytes of a payload, or null when it is not this lock's. */
    public byte[] openPayload(byte[] payload) {
        if (payload == null || payload.length != 32) return null;
        byte[] plain = aes(Cipher.DECRYPT_MODE, slek, payload);
        return new String(plain, 16, 4, StandardCharsets.US_ASCII).equals("PLCR") ? plain : null;
    }

    // ---- helpers ----

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] serialBytes(String serial) {
        String[] parts = serial.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6 && i < parts.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    static String serialString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
