/*
 * Stand-in for a real Danapad keypad (part of stubs/devices, not of the app), on DmiStandInDevice:
 * its PIN codes and PIN settings (PinCodeStore) and, through the common part, its pairing with a
 * lock.
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DanapadStandIn extends DmiStandInDevice {

    private static final int PRODUCT_DANAPAD_V3 = 6;

    public final PinCodeStore pins = new PinCodeStore();
    /** id -> {status, digits...} */
    public final Map<Integer, byte[]> pinCodes = pins.pinCodes;
    public final Map<Integer, Integer> pinSettings = pins.pinSettings;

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
        return pins.activePinCode(id);
    }

    @Override
    protected void factoryReset() {
        pins.reset();
    }

    @Override
    protected int product(int opcode, byte[] p, ByteArrayOutputStream out) {
        return pins.request(opcode, p, out, can(PERM_LOCK_CONFIGURE));
    }
}
