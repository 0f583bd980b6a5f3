/*
 * Stand-in for a real V3 lock (part of stubs/devices, not of the app), on DmiStandInDevice: its
 * bolt (locked or not, re-latched by the auto-latch timer), its mechanism settings (TLV tags 1-5:
 * speed, auto-latch seconds, brake-and-go-back, twist assist, blocked-to-blocked) and its
 * calibration (the two points, or auto-calibrated). It turns the bolt only when calibrated. It keeps
 * the PIN codes its paired keypad opens with (PinCodeStore).
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class DmiLockStandIn extends DmiStandInDevice {

    public static final int SPEED = 1;
    public static final int AUTO_LATCH = 2;
    public static final int BRAKE_AND_GO_BACK = 3;
    public static final int TWIST_ASSIST = 4;
    public static final int BLOCKED_TO_BLOCKED = 5;

    private static final int PRODUCT_LOCK_V3 = 3;

    public boolean locked = true;
    public final Map<Integer, Integer> settings = new TreeMap<>();
    public boolean unlockedPointSet;
    public boolean lockedPointSet;
    public boolean autoCalibrated;
    public final PinCodeStore pins = new PinCodeStore();
    private final Runnable autoLatch = () -> {
        locked = true;
        advertise();
    };

    /** A lock from the factory: not enrolled, not calibrated. */
    public DmiLockStandIn(String serial, String mac) {
        super(serial, mac, PRODUCT_LOCK_V3, null);
        factoryReset();
    }

    /** An installed lock the stand-in server knows (StubServer.seedLockV3 or an enrolment): enrolled with the server's secret, calibrated. */
    public static DmiLockStandIn fromServer(String serial, String mac) {
        DmiLockStandIn lock = new DmiLockStandIn(serial, mac);
        lock.secret = secretFromServer(serial);
        lock.unlockedPointSet = true;
        lock.lockedPointSet = true;
        return lock;
    }

    public boolean isCalibrated() {
        return autoCalibrated || (unlockedPointSet && lockedPointSet);
    }

    @Override
    protected void factoryReset() {
        main.removeCallbacks(autoLatch);
        settings.clear();
        settings.put(SPEED, 2);
        settings.put(AUTO_LATCH, 0);
        settings.put(BRAKE_AND_GO_BACK, 0);
        settings.put(TWIST_ASSIST, 0);
        settings.put(BLOCKED_TO_BLOCKED, 0);
        unlockedPointSet = false;
        lockedPointSet = false;
        autoCalibrated = false;
        pins.reset();
    }

    @Override
    protected int productState() {
        return (locked ? 0x01 : 0) | (settings.get(BRAKE_AND_GO_BACK) != 0 ? 0x02 : 0)
                | (settings.get(AUTO_LATCH) != 0 ? 0x04 : 0) | (settings.get(BLOCKED_TO_BLOCKED) != 0 ? 0x08 : 0)
                | (autoCalibrated ? 0x10 : 0) | (unlockedPointSet && lockedPointSet ? 0x20 : 0);
    }

    @Override
    protected int product(int opcode, byte[] p, ByteArrayOutputStream out) {
        switch (opcode) {
            case DmiFrame.OP_LOCK_OPERATE:
                if (!can(PERM_OPERATE)) return DmiFrame.AFI_NOT_PERMITTED;
                if (!isCalibrated()) return DmiFrame.AFI_NOT_CALIBRATED;
                if (p.length != 1 || (p[0] != 2 && p[0] != 3)) return DmiFrame.AFI_INVALID_PARAMETER;
                main.removeCallbacks(autoLatch);
                locked = p[0] == 3;
                if (!locked && settings.get(AUTO_LATCH) > 0) {
                    main.postDelayed(autoLatch, settings.get(AUTO_LATCH) * 1000L);
                }
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOCK_GET_SETTINGS:
                for (int i = 0; i + 1 < p.length; i += 2) {
                    Integer value = settings.get(p[i] & 0xFF);
                    if (value == null) return DmiFrame.AFI_INVALID_PARAMETER;
                    byte[] e = tlv(p[i] & 0xFF, numberBytes(value));
                    out.write(e, 0, e.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOCK_SET_SETTINGS:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                Map<Integer, Integer> changed = new TreeMap<>();
                for (int i = 0; i + 2 <= p.length; i += 2 + (p[i + 1] & 0xFF)) {
                    int tag = p[i] & 0xFF;
                    if (!settings.containsKey(tag) || i + 2 + (p[i + 1] & 0xFF) > p.length) return DmiFrame.AFI_INVALID_PARAMETER;
                    changed.put(tag, number(java.util.Arrays.copyOfRange(p, i + 2, i + 2 + (p[i + 1] & 0xFF))));
                }
                settings.putAll(changed);
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOCK_SET_CALIBRATION:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                if (p.length != 1 || (p[0] != 0 && p[0] != 1)) return DmiFrame.AFI_INVALID_PARAMETER;
                // the bolt stands where the user turned it
                if (p[0] == 1) {
                    lockedPointSet = true;
                    locked = true;
                } else {
                    unlockedPointSet = true;
                    locked = false;
                }
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOCK_AUTO_CALIBRATE:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                autoCalibrated = true;
                locked = true;
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOCK_GET_STATE:
                out.write(locked ? 1 : 0);
                out.write((unlockedPointSet ? 1 : 0) | (lockedPointSet ? 2 : 0));
                out.write(isCalibrated() ? 1 : 0);
                return DmiFrame.AFI_OK;
            default:
                return pins.request(opcode, p, out, can(PERM_LOCK_CONFIGURE));
        }
    }
}
