/*
 * Stand-in for a real V1/V2 (MWM) lock device, its protocol side (part of stubs/devices, not of
 * the app). It answers the frames com.prirevel.protocols.mwm.MWM sends, by the exchange defined
 * there (its constants and comment), with the app's framing and crypto (MwmFrames), and keeps the
 * lock's state: its MAC, latched or not, its settings (a universal module's, design id 11 or 12,
 * in the module's layout), enrolled (it has a SLEK) or not, and the session of the current link
 * (the PLEK from the key's PLCIR, the nonce, the session key).
 * The radio side is left to a GATT stand-in: it passes every chunk the app writes to receive()
 * and sends each frame receive() returns as its own notifications (at most 20 bytes each), and
 * calls linkDown() when the link ends. manufacturerData() is what the lock advertises.
 */
package com.prirevel.standin;

import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.protocols.mwm.MWM;
import com.prirevel.protocols.mwm.MWMSettingsUtils;
import com.prirevel.protocols.mwm.MwmFrames;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MwmLockStandIn {

    // single-byte answers, as MWMHandler reads them
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte ERR_TIMEOUT = 0x03;
    public static final byte ERR_INVALID = 0x04;
    public static final byte ERR_PERMISSION = (byte) 0xE5;
    public static final byte ERR_ENCRYPTION = (byte) 0xE6;

    // answer commands, as MWMHandler decodes them
    private static final byte ANSWER_INTRO = 0x0A;
    private static final byte ANSWER_IDENTIFY = 0x12;
    private static final byte ANSWER_SLEK = 0x03;
    private static final byte ANSWER_NONCE = 0x05;
    private static final byte ANSWER_CHALLENGE = 0x07;
    private static final byte ANSWER_PLCIR = 0x0B;

    /** Permission bit of the PLCIR that allows writing the settings (the key's "permissions" 4). */
    public static final int PERMISSION_CONFIGURE = 4;

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String mac;
    public int designId = 10;
    public int[] mcuFirmware = {2, 2, 0};
    public int[] rfFirmware = {1, 4, 0};
    public boolean latched = true;
    public int battery = 90;
    public boolean calibrated = true;
    public final Map<LockSetting, Integer> settings = new EnumMap<>(LockSetting.class);
    /** The lock's second-layer key; null while it is not enrolled. */
    public byte[] slek;
    public int identifyCount;
    /** Failure knob: a single byte answered instead of the next request (e.g. E5, E6, 04, 03, 15); 0 = none. */
    public byte injectError;

    // the session of the current link
    private byte[] plek;
    private int permissions;
    private byte[] nonce;
    private byte[] sessionKey;
    private boolean loggedIn;
    private byte[] buffer = new byte[0];

    /** A lock from the factory: not enrolled, ready for inclusion. */
    public MwmLockStandIn(String mac) {
        this(mac, null);
    }

    /** A lock enrolled with the given SLEK (e.g. the stand-in server's, LockSecrets.of(mac).slek). */
    public MwmLockStandIn(String mac, byte[] slek) {
        this.mac = mac.toUpperCase();
        this.slek = slek == null ? null : slek.clone();
        for (LockSetting[] layout : new LockSetting[][]{MWM.SETTINGS_LAYOUT, MWM.UMV1_SETTINGS_LAYOUT, MWM.UMV2_SETTINGS_LAYOUT}) {
            for (LockSetting s : layout) {
                if (s != null) {
                    settings.put(s, MWMSettingsUtils.getMWMSettingsByteOrDefault(s, Collections.<LockSetting, Integer>emptyMap()) & 0xFF);
                }
            }
        }
    }

    public boolean isEnrolled() {
        return slek != null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Takes bytes the app wrote (a chunk: frames may be split or merged) and returns the frames
     * the lock sends back, in order.
     */
    public synchronized byte[][] receive(byte[] chunk) {
        byte[] b = Arrays.copyOf(buffer, buffer.length + chunk.length);
        System.arraycopy(chunk, 0, b, buffer.length, chunk.length);
        List<byte[]> out = new ArrayList<>();
        int i = 0;
        while (i < b.length) {
            if (b[i] != 0x01) {
                i++;
                continue;
            }
            if (b.length - i < 2) {
                break;
            }
            int length = b[i + 1];
            if (length < 3) {
                i++;
                continue;
            }
            if (b.length - i < length + 2) {
                break;
            }
            byte x = (byte) 0xFF;
            for (int k = i + 1; k <= i + length + 1; k++) {
                x ^= b[k];
            }
            if (x != 0) {
                i++;
                continue;
            }
            handle(Arrays.copyOfRange(b, i, i + length + 2), out);
            i += length + 2;
        }
        buffer = Arrays.copyOfRange(b, i, b.length);
        return out.toArray(new byte[0][]);
    }

    /** The link ended: the session and any half frame are gone. */
    public synchronized void linkDown() {
        endSession();
        buffer = new byte[0];
    }

    /** The manufacturer data from the company id on: C8 01, version 01, the meta byte, the 16-byte block. */
    public byte[] manufacturerData() {
        byte[] block = new byte[16];
        block[0] = (byte) 0xAE;
        block[1] = (byte) (latched ? 1 : 0);
        block[2] = (byte) battery;
        block[3] = (byte) designId;
        block[4] = (byte) ((settings.get(LockSetting.AUTO_LOCK_TIMER) > 0 ? 0x01 : 0)
                | (settings.get(LockSetting.BRAKE_AND_GO_BACK) > 0 ? 0x02 : 0)
                | 0x04
                | (settings.get(LockSetting.BLOCKED_TO_BLOCKED) > 0 ? 0x10 : 0));
        block[9] = (byte) (calibrated ? 0x04 : 0);
        if (slek != null) {
            block = aes(Cipher.ENCRYPT_MODE, advertisingKey(slek), block);
        }
        byte[] data = new byte[20];
        data[0] = (byte) 0xC8;
        data[1] = 0x01;
        data[2] = 0x01;
        data[3] = meta();
        System.arraycopy(block, 0, data, 4, 16);
        return data;
    }

    /** The meta byte: bit 0 ready for inclusion, bit 1 SLEK set, bit 7 block encrypted. */
    private byte meta() {
        return (byte) (slek == null ? 0x01 : 0x82);
    }

    /** The advertising key of an enrolled lock: HMAC-SHA256(SLEK, "advertising"), first 16 bytes (as the stand-in server gives it). */
    public static byte[] advertisingKey(byte[] slek) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(slek, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal("advertising".getBytes(StandardCharsets.US_ASCII)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lock's clock, in epoch seconds, for the validity of a key. */
    protected long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(byte[] frame, List<byte[]> out) {
        if (injectError != 0) {
            out.add(new byte[]{injectError});
            injectError = 0;
            return;
        }
        byte[] p = MwmFrames.open(frame);
        byte commandClass = p[0];
        byte command = p[1];
        byte[] payload = Arrays.copyOfRange(p, 2, p.length);
        if (commandClass == MWM.CLASS_DEVICE && command == MWM.CMD_HELLO) {
            out.add(new byte[]{ACK});
        } else if (commandClass == MWM.CLASS_DEVICE && command == MWM.CMD_GET_INTRO) {
            byte[] intro = new byte[8];
            intro[MWM.INTRO_DESIGN_ID] = (byte) designId;
            for (int k = 0; k < 3; k++) {
                intro[MWM.INTRO_MCU_FIRMWARE + k] = (byte) mcuFirmware[k];
                intro[MWM.INTRO_RF_FIRMWARE + k] = (byte) rfFirmware[k];
            }
            intro[MWM.INTRO_META] = meta();
            out.add(MwmFrames.plain(MWM.CLASS_DEVICE, ANSWER_INTRO, intro));
        } else if (commandClass == MWM.CLASS_DEVICE && command == MWM.CMD_IDENTIFY) {
            identifyCount++;
            out.add(MwmFrames.plain(MWM.CLASS_DEVICE, ANSWER_IDENTIFY, new byte[]{0}));
        } else if (commandClass == MWM.CLASS_SECURITY && command == MWM.CMD_GET_NEW_SLEK) {
            if (slek != null) {
                out.add(new byte[]{ERR_PERMISSION});
                return;
            }
            slek = random(16);
            out.add(MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_SLEK, prefixed(0, slek)));
        } else if (commandClass == MWM.CLASS_SECURITY && command == MWM.CMD_PLCIR) {
            out.add(openPlcir(payload));
        } else if (commandClass == MWM.CLASS_SECURITY && command == MWM.CMD_GET_NONCE) {
            if (plek == null) {
                out.add(new byte[]{ERR_ENCRYPTION});
                return;
            }
            loggedIn = false;
            nonce = random(16);
            sessionKey = xor(nonce, plek);
            out.add(MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_NONCE, prefixed(0, nonce)));
        } else if (commandClass == MWM.CLASS_SECURITY && command == MWM.CMD_ENCRYPTED) {
            if (sessionKey == null) {
                out.add(new byte[]{ERR_ENCRYPTION});
                return;
            }
            handleEncrypted(MwmFrames.decrypt(frame, sessionKey), out);
        } else {
            out.add(new byte[]{NAK});
        }
    }

    private byte[] openPlcir(byte[] plcir) {
        endSession();
        if (slek == null || plcir.length != 32) {
            return MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_PLCIR, new byte[]{1, 0, 0});
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, slek, plcir);
        if (!new String(plain, 16, 4, StandardCharsets.US_ASCII).equals("PLCR")) {
            return MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_PLCIR, new byte[]{1, 0, 0});
        }
        ByteBuffer fields = ByteBuffer.wrap(plain, 20, 12);
        long validFrom = fields.getInt() & 0xFFFFFFFFL;
        long validTo = fields.getInt() & 0xFFFFFFFFL;
        long now = nowSeconds();
        if ((validFrom != 0 && now < validFrom) || (validTo != 0 && now > validTo)) {
            return new byte[]{ERR_PERMISSION};
        }
        permissions = fields.get() & 0xFF;
        plek = Arrays.copyOf(plain, 16);
        return MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_PLCIR, new byte[]{1, 1, 1});
    }

    private void handleEncrypted(byte[] inner, List<byte[]> out) {
        byte commandClass = inner[0];
        byte command = inner[1];
        byte[] payload = Arrays.copyOfRange(inner, 2, inner.length);
        if (!loggedIn) {
            if (commandClass == MWM.CLASS_SECURITY && command == MWM.CMD_CHALLENGE
                    && Arrays.equals(Arrays.copyOf(payload, MWM.CHALLENGE_LENGTH), Arrays.copyOf(nonce, MWM.CHALLENGE_LENGTH))) {
                loggedIn = true;
                out.add(MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_CHALLENGE, new byte[]{1}));
            } else {
                endSession();
                out.add(MwmFrames.plain(MWM.CLASS_SECURITY, ANSWER_CHALLENGE, new byte[]{0}));
            }
            return;
        }
        if (commandClass == MWM.CLASS_LOCK && (command == MWM.CMD_UNLOCK || command == MWM.CMD_LOCK)) {
            latched = command == MWM.CMD_LOCK;
            out.add(MwmFrames.encrypted(MWM.CLASS_LOCK, command, new byte[]{0, (byte) (latched ? 1 : 0), (byte) battery}, sessionKey));
        } else if (commandClass == MWM.CLASS_SETUP && command == MWM.CMD_GET_SETTINGS) {
            out.add(MwmFrames.encrypted(MWM.CLASS_SETUP, command, settingsPayload(), sessionKey));
        } else if (commandClass == MWM.CLASS_SETUP && command == MWM.CMD_SET_SETTINGS) {
            if ((permissions & PERMISSION_CONFIGURE) == 0) {
                out.add(new byte[]{ERR_PERMISSION});
                return;
            }
            LockSetting[] layout = settingsLayout();
            for (int k = 0; k < layout.length; k++) {
                if (layout[k] != null) {
                    settings.put(layout[k], payload[k] & 0xFF);
                }
            }
            out.add(MwmFrames.encrypted(MWM.CLASS_SETUP, command, settingsPayload(), sessionKey));
        } else {
            out.add(new byte[]{NAK});
        }
    }

    private byte[] settingsPayload() {
        byte[] payload = new byte[MWM.ENCRYPTED_PAYLOAD_LENGTH];
        LockSetting[] layout = settingsLayout();
        for (int k = 0; k < layout.length; k++) {
            if (layout[k] != null) {
                payload[k] = (byte) (int) settings.get(layout[k]);
            }
        }
        return payload;
    }

    /** The settings payload of this device: a universal module's (design id 11, 12) or a lock's. */
    private LockSetting[] settingsLayout() {
        return designId == 12 ? MWM.UMV2_SETTINGS_LAYOUT : designId == 11 ? MWM.UMV1_SETTINGS_LAYOUT : MWM.SETTINGS_LAYOUT;
    }

    private void endSession() {
        plek = null;
        nonce = null;
        sessionKey = null;
        loggedIn = false;
        permissions = 0;
    }

    private static byte[] prefixed(int first, byte[] rest) {
        byte[] b = new byte[rest.length + 1];
        b[0] = (byte) first;
        System.arraycopy(rest, 0, b, 1, rest.length);
        return b;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int k = 0; k < a.length; k++) {
            r[k] = (byte) (a[k] ^ b[k]);
        }
        return r;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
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
