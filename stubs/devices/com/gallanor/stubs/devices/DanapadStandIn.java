/*
 * Stand-in for a real Danapad keypad (part of stubs/devices, not of the app), on DmiStandInDevice:
 * its PIN codes (per id: status 2 active / 1 off, the digits), its PIN settings (tag 1 status,
 * tag 2 easy-locking) and, through the common part, its pairing with a lock.
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DanapadStandIn extends DmiStandInDevice {

    public static final int MAX_PIN_CODES = 20;
    public static final int DIGITS_PER_PIN_CODE = 8;
    public static final int MAX_IDENTIFIERS = 20;
    public static final int SETTING_STATUS = 1;
    public static final int SETTING_EASY_LOCKING = 2;

    private static final int PRODUCT_DANAPAD_V3 = 6;

    /** id -> {status, digits...} */
    public final Map<Integer, byte[]> pinCodes = new TreeMap<>();
    public final Map<Integer, Integer> pinSettings = new TreeMap<>();

    /** A keypad from the factory: not enrolled, no codes. */
    public DanapadStandIn(String serial, String mac) {
        super(serial, mac, PRODUCT_DANAPAD_V3, null);
        factoryReset();
    }

    /** A keypad the stand-in server knows, enrolled with the server's secret. */
    public static DanapadStandIn fromServer(String serial, String mac) {
        DanapadStandIn pad = new DanapadStandIn(serial, mac);
        pad.secret = secretFromServer(serial);
        return pad;
    }

    /** The active code's digits of an id, or null. */
    public byte[] activePinCode(int id) {
        byte[] c = pinCodes.get(id);
        return c != null && c[0] == 2 ? Arrays.copyOfRange(c, 1, c.length) : null;
    }

    @Override
    protected void factoryReset() {
        pinCodes.clear();
        pinSettings.clear();
        pinSettings.put(SETTING_STATUS, 1);
        pinSettings.put(SETTING_EASY_LOCKING, 0);
    }

    @Override
    protected int product(int opcode, byte[] p, ByteArrayOutputStream out) {
        byte[] b;
        switch (opcode) {
            case DmiFrame.OP_PIN_GET_INFO:
                b = concat(tlv(1, numberBytes(MAX_PIN_CODES)), tlv(2, numberBytes(DIGITS_PER_PIN_CODE)), tlv(3, numberBytes(MAX_IDENTIFIERS)));
                out.write(b, 0, b.length);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_GET_SETTINGS:
                for (int i = 0; i + 1 < p.length; i += 2) {
                    Integer value = pinSettings.get(p[i] & 0xFF);
                    if (value == null) return DmiFrame.AFI_INVALID_PARAMETER;
                    b = tlv(p[i] & 0xFF, numberBytes(value));
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_SET_SETTINGS:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                Map<Integer, Integer> settings = new TreeMap<>();
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int tag = p[i] & 0xFF;
                    if (!pinSettings.containsKey(tag)) return DmiFrame.AFI_INVALID_PARAMETER;
                    settings.put(tag, number(Arrays.copyOfRange(p, i + 2, Math.min(p.length, i + 2 + (p[i + 1] & 0xFF)))));
                }
                pinSettings.putAll(settings);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_GET_CODES:
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int id = p[i] & 0xFF;
                    if (id < 1 || id > MAX_PIN_CODES) return DmiFrame.AFI_INVALID_PARAMETER;
                    byte[] c = pinCodes.get(id);
                    byte[] digits = c != null ? Arrays.copyOfRange(c, 1, c.length) : new byte[0];
                    b = tlv(id, concat(tlv(1, digits), tlv(2, numberBytes(id)), tlv(3, new byte[]{c != null ? c[0] : 0})));
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_SET_CODES:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                Map<Integer, byte[]> codes = new TreeMap<>();
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int id = p[i] & 0xFF;
                    byte[] entry = Arrays.copyOfRange(p, i + 2, Math.min(p.length, i + 2 + (p[i + 1] & 0xFF)));
                    byte[] status = tlvValue(entry, 3);
                    byte[] digits = tlvValue(entry, 1);
                    if (id < 1 || id > MAX_PIN_CODES || status == null || digits == null || digits.length > DIGITS_PER_PIN_CODE) {
                        return DmiFrame.AFI_INVALID_PARAMETER;
                    }
                    for (byte d : digits) {
                        if (d < 0 || d > 9) return DmiFrame.AFI_INVALID_PARAMETER;
                    }
                    codes.put(id, concat(new byte[]{(byte) number(status)}, digits));
                }
                pinCodes.putAll(codes);
                return DmiFrame.AFI_OK;
            default:
                return DmiFrame.AFI_NOT_SUPPORTED;
        }
    }
}
