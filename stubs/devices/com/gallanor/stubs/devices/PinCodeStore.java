/*
 * Part of stubs/devices (not of the app): the PIN codes a stand-in DMI device keeps (per id: status
 * 2 active / 1 off, the digits) and its PIN settings (tag 1 status, tag 2 easy-locking), with the
 * requests that read and write them. The V3 lock (which the app asks for its codes) and the
 * Danapad hold one each.
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class PinCodeStore {

    public static final int MAX_PIN_CODES = 20;
    public static final int DIGITS_PER_PIN_CODE = 8;
    public static final int MAX_IDENTIFIERS = 20;
    public static final int SETTING_STATUS = 1;
    public static final int SETTING_EASY_LOCKING = 2;

    /** id -> {status, digits...} */
    public final Map<Integer, byte[]> pinCodes = new TreeMap<>();
    public final Map<Integer, Integer> pinSettings = new TreeMap<>();

    public PinCodeStore() {
        reset();
    }

    /** The active code's digits of an id, or null. */
    public byte[] activePinCode(int id) {
        byte[] c = pinCodes.get(id);
        return c != null && c[0] == 2 ? Arrays.copyOfRange(c, 1, c.length) : null;
    }

    /** As from the factory: no codes, PIN entry on, easy-locking off. */
    public void reset() {
        pinCodes.clear();
        pinSettings.clear();
        pinSettings.put(SETTING_STATUS, 1);
        pinSettings.put(SETTING_EASY_LOCKING, 0);
    }

    /** Answers one PIN request of a logged-in session; any other opcode is not supported. */
    public int request(int opcode, byte[] p, ByteArrayOutputStream out, boolean mayConfigure) {
        byte[] b;
        switch (opcode) {
            case DmiFrame.OP_PIN_GET_INFO:
                b = DmiStandInDevice.concat(DmiStandInDevice.tlv(1, DmiStandInDevice.numberBytes(MAX_PIN_CODES)),
                        DmiStandInDevice.tlv(2, DmiStandInDevice.numberBytes(DIGITS_PER_PIN_CODE)),
                        DmiStandInDevice.tlv(3, DmiStandInDevice.numberBytes(MAX_IDENTIFIERS)));
                out.write(b, 0, b.length);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_GET_SETTINGS:
                for (int i = 0; i + 1 < p.length; i += 2) {
                    Integer value = pinSettings.get(p[i] & 0xFF);
                    if (value == null) return DmiFrame.AFI_INVALID_PARAMETER;
                    b = DmiStandInDevice.tlv(p[i] & 0xFF, DmiStandInDevice.numberBytes(value));
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_SET_SETTINGS:
                if (!mayConfigure) return DmiFrame.AFI_NOT_PERMITTED;
                Map<Integer, Integer> settings = new TreeMap<>();
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int tag = p[i] & 0xFF;
                    if (!pinSettings.containsKey(tag)) return DmiFrame.AFI_INVALID_PARAMETER;
                    settings.put(tag, DmiStandInDevice.number(Arrays.copyOfRange(p, i + 2, Math.min(p.length, i + 2 + (p[i + 1] & 0xFF)))));
                }
                pinSettings.putAll(settings);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_GET_CODES:
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int id = p[i] & 0xFF;
                    if (id < 1 || id > MAX_PIN_CODES) return DmiFrame.AFI_INVALID_PARAMETER;
                    byte[] c = pinCodes.get(id);
                    byte[] digits = c != null ? Arrays.copyOfRange(c, 1, c.length) : new byte[0];
                    b = DmiStandInDevice.tlv(id, DmiStandInDevice.concat(DmiStandInDevice.tlv(1, digits),
                            DmiStandInDevice.tlv(2, DmiStandInDevice.numberBytes(id)), DmiStandInDevice.tlv(3, new byte[]{c != null ? c[0] : 0})));
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_PIN_SET_CODES:
                if (!mayConfigure) return DmiFrame.AFI_NOT_PERMITTED;
                Map<Integer, byte[]> codes = new TreeMap<>();
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int id = p[i] & 0xFF;
                    byte[] entry = Arrays.copyOfRange(p, i + 2, Math.min(p.length, i + 2 + (p[i + 1] & 0xFF)));
                    byte[] status = DmiStandInDevice.tlvValue(entry, 3);
                    byte[] digits = DmiStandInDevice.tlvValue(entry, 1);
                    if (id < 1 || id > MAX_PIN_CODES || status == null || digits == null || digits.length > DIGITS_PER_PIN_CODE) {
                        return DmiFrame.AFI_INVALID_PARAMETER;
                    }
                    for (byte d : digits) {
                        if (d < 0 || d > 9) return DmiFrame.AFI_INVALID_PARAMETER;
                    }
                    codes.put(id, DmiStandInDevice.concat(new byte[]{(byte) DmiStandInDevice.number(status)}, digits));
                }
                pinCodes.putAll(codes);
                return DmiFrame.AFI_OK;
            default:
                return DmiFrame.AFI_NOT_SUPPORTED;
        }
    }
}
