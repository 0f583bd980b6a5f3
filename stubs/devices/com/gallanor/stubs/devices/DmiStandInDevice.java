/*
 * Stand-in for a real DMI device (part of stubs/devices, not of the app): what a V3 lock, a
 * Danapad and a bridge have in common. It speaks DmiFrame over the DMI UART service and keeps the
 * device's state: enrolled or not (its secret), the AFI session (connected, logged in with which
 * permissions), time, pairing, DFU mode. After an AFI disconnect it ends the BLE link itself
 * (status 19) unless a new session starts within idleLinkTimeoutMs. Key material is the
 * stand-in server's (LockSecrets):
 *   login token        "DLT1" | serial(6) | user node(6) | valid_from(4) | valid_to(4) | perms(2) | HMAC-SHA256(secret, all before)[0..16]
 *   enrollment token   "DLE1" | serial(6) | secret(16) | nonce(16); the device answers LockSecrets.enrollmentResult
 *   confirmation token checked with LockSecrets.checkConfirmation
 * It advertises the layout of com.welviro.dmi.Dmi_BroadcastContent (company id 0x01C8, version 2).
 */
package com.gallanor.stubs.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.gallanor.stubs.server.LockSecrets;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class DmiStandInDevice extends StandInDevice {

    public static final UUID UART_SERVICE = UUID.fromString("BCE90001-C6EB-4FF8-BB6B-91CF6443C685");
    public static final UUID UART_WRITE = UUID.fromString("BCE90002-C6EB-4FF8-BB6B-91CF6443C685");
    public static final UUID UART_NOTIFY = UUID.fromString("BCE90003-C6EB-4FF8-BB6B-91CF6443C685");

    public static final int PERM_OPERATE = 1;
    public static final int PERM_TIME_UPDATE = 2;
    public static final int PERM_LOCK_CONFIGURE = 4;
    public static final int PERM_DISENROLL = 8;
    public static final int PERM_OUTPUTS_SET_SETTINGS = 16;

    /** DLDevice.DeviceModel ordinal: 3 lock V3, 4 bridge, 6 Danapad. */
    public final int product;
    public final byte[] serial;
    /** The enrolment secret; null while not enrolled. */
    public byte[] secret;
    public int battery = 90;
    public long utcTime;
    public boolean identified;
    public boolean dfuMode;
    /** The bootloader the device restarted into after DFU mode was asked for, or null. */
    public DfuBootloaderStandIn bootloader;
    public int[] hardwareVersion = {3, 0, 0};
    public int[] firmwareVersion = {1, 4, 0};
    public String firmwareId = "stand-in";
    /** Pairing: role (1 the other is the server, 2 the client), the other's serial, its product; null = none. */
    public int pairedRole;
    public byte[] pairedSerial;
    public int pairedProduct;
    /** Failure knob: the AFI error the next request (after connect) gets, 0 = none. */
    public int failNextWithAfiError;
    /** Failure knob: the next request gets no answer at all. */
    public boolean ignoreNextRequest;

    private final DmiFrame.Reassembler rx = new DmiFrame.Reassembler();
    private byte[] peer;
    private boolean loggedIn;
    private int permissions;
    private byte[] pendingEnrollment;
    /** After an AFI disconnect the device ends the BLE link unless another session starts within this time. */
    public long idleLinkTimeoutMs = 1000;
    private final Runnable idleDrop = () -> dropLink(19);

    protected DmiStandInDevice(String serial, String mac, int product, byte[] secret) {
        super(mac != null ? mac : serial, null);
        this.serial = serialBytes(serial);
        this.product = product;
        this.secret = secret;
    }

    /** The secret the stand-in server keeps for this serial (the device is then enrolled). */
    protected static byte[] secretFromServer(String serial) {
        LockSecrets s = LockSecrets.of(serial);
        if (s == null || s.secret == null) {
            throw new IllegalStateException("the server has no secret for " + serial);
        }
        return s.secret.clone();
    }

    public boolean isEnrolled() {
        return secret != null;
    }

    public String serialString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : serial) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    protected List<BluetoothGattService> buildServices() {
        return Collections.singletonList(uartService(UART_SERVICE, UART_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected void onLinkDown() {
        main.removeCallbacks(idleDrop);
        rx.clear();
        peer = null;
        loggedIn = false;
        permissions = 0;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!UART_WRITE.equals(characteristic)) {
            return;
        }
        for (DmiFrame f = rx.add(value); f != null; f = rx.add(null)) {
            if (!f.isReply() && Arrays.equals(f.destination, serial)) {
                handle(f);
            }
        }
    }

    private void handle(DmiFrame f) {
        if (ignoreNextRequest) {
            ignoreNextRequest = false;
            return;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int afi;
        if (f.opcode == DmiFrame.OP_CONNECT) {
            main.removeCallbacks(idleDrop);
            peer = f.source;
            loggedIn = false;
            permissions = 0;
            afi = DmiFrame.AFI_OK;
        } else if (peer == null || !Arrays.equals(peer, f.source)) {
            afi = DmiFrame.AFI_NOT_LOGGED_IN;
        } else if (failNextWithAfiError != 0) {
            afi = failNextWithAfiError;
            failNextWithAfiError = 0;
        } else {
            afi = request(f.opcode, f.payload, reply);
        }
        notifyApp(UART_NOTIFY, f.reply(afi, reply.toByteArray()).encode());
        if (f.opcode == DmiFrame.OP_DISCONNECT) {
            peer = null;
            loggedIn = false;
            permissions = 0;
            main.postDelayed(idleDrop, idleLinkTimeoutMs);
        }
    }

    /** Answers one request of the open session: the AFI status, with the reply payload written to out. */
    protected int request(int opcode, byte[] p, ByteArrayOutputStream out) {
        switch (opcode) {
            case DmiFrame.OP_DISCONNECT:
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_LOGIN:
                return login(p);
            case DmiFrame.OP_IDENTIFY:
                identified = true;
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_DEVICE_INFO:
                out.write(product);
                for (int v : hardwareVersion) out.write(v);
                for (int v : firmwareVersion) out.write(v);
                byte[] id = firmwareId.getBytes(StandardCharsets.US_ASCII);
                out.write(id, 0, id.length);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_ENROLL:
                return enroll(p, out);
            case DmiFrame.OP_ENROLL_CONFIRM:
                if (pendingEnrollment == null || !LockSecrets.checkConfirmation(pendingEnrollment, p)) {
                    return DmiFrame.AFI_SIGNATURE;
                }
                secret = Arrays.copyOfRange(pendingEnrollment, 10, 26);
                pendingEnrollment = null;
                advertise();
                return DmiFrame.AFI_OK;
        }
        if (!loggedIn) {
            return DmiFrame.AFI_NOT_LOGGED_IN;
        }
        switch (opcode) {
            case DmiFrame.OP_TIME_SET:
                if (!can(PERM_TIME_UPDATE)) return DmiFrame.AFI_NOT_PERMITTED;
                if (p.length != 4) return DmiFrame.AFI_INVALID_PARAMETER;
                utcTime = ByteBuffer.wrap(p).getInt() & 0xFFFFFFFFL;
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_DFU:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                dfuMode = true;
                bootloader = new DfuBootloaderStandIn(mac);
                main.post(bootloader::putInRange);
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_DISENROLL:
                if (!can(PERM_DISENROLL)) return DmiFrame.AFI_NOT_PERMITTED;
                byte[] token = ByteBuffer.allocate(26).put("DLD1".getBytes(StandardCharsets.US_ASCII)).put(serial)
                        .put(Arrays.copyOf(hmac(secret, "disenroll".getBytes(StandardCharsets.US_ASCII)), 16)).array();
                out.write(token, 0, token.length);
                secret = null;
                loggedIn = false;
                pairedSerial = null;
                factoryReset();
                advertise();
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_GET_PAIRED:
                if (pairedSerial != null) {
                    byte[] record = concat(tlv(1, new byte[]{(byte) pairedRole}), tlv(2, pairedSerial), tlv(3, new byte[]{(byte) pairedProduct}));
                    out.write(record, 0, record.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_SET_PAIRED:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                byte[] role = tlvValue(p, 1), other = tlvValue(p, 2), type = tlvValue(p, 3);
                if (role == null || other == null || other.length != 6) return DmiFrame.AFI_INVALID_PARAMETER;
                if (Arrays.equals(other, new byte[6])) {
                    pairedSerial = null;
                } else {
                    pairedRole = number(role);
                    pairedSerial = other.clone();
                    pairedProduct = type != null ? number(type) : 0;
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_RESET_SETTINGS:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                factoryReset();
                advertise();
                return DmiFrame.AFI_OK;
            default:
                return product(opcode, p, out);
        }
    }

    /** The requests of one kind of device (lock, pin codes, Wi-Fi), after login. */
    protected abstract int product(int opcode, byte[] p, ByteArrayOutputStream out);

    /** Back to the settings the device left the factory with. */
    protected abstract void factoryReset();

    /** The product state byte of the advertisement (Dmi_BroadcastContent status block [2]). */
    protected int productState() {
        return 0;
    }

    protected boolean can(int permission) {
        return (permissions & permission) != 0;
    }

    private int login(byte[] token) {
        if (secret == null) {
            return DmiFrame.AFI_CERTIFICATE;
        }
        if (token.length != 42 || !new String(token, 0, 4, StandardCharsets.US_ASCII).equals("DLT1")
                || !Arrays.equals(Arrays.copyOfRange(token, 4, 10), serial)
                || !Arrays.equals(Arrays.copyOfRange(token, 26, 42), Arrays.copyOf(hmac(secret, Arrays.copyOf(token, 26)), 16))) {
            return DmiFrame.AFI_SIGNATURE;
        }
        ByteBuffer b = ByteBuffer.wrap(token, 16, 10);
        long from = b.getInt() & 0xFFFFFFFFL;
        long to = b.getInt() & 0xFFFFFFFFL;
        int perms = b.getShort() & 0xFFFF;
        long now = System.currentTimeMillis() / 1000L;
        if (from != 0 && now < from) {
            return DmiFrame.AFI_TOKEN_NOT_YET_VALID;
        }
        if (to != 0 && now > to) {
            return DmiFrame.AFI_TOKEN_EXPIRED;
        }
        loggedIn = true;
        permissions = perms;
        return DmiFrame.AFI_OK;
    }

    private int enroll(byte[] token, ByteArrayOutputStream out) {
        if (secret != null) {
            return DmiFrame.AFI_CERTIFICATE;
        }
        if (token.length != 42 || !new String(token, 0, 4, StandardCharsets.US_ASCII).equals("DLE1")
                || !Arrays.equals(Arrays.copyOfRange(token, 4, 10), serial)) {
            return DmiFrame.AFI_SIGNATURE;
        }
        pendingEnrollment = token.clone();
        byte[] result = LockSecrets.enrollmentResult(token);
        out.write(result, 0, result.length);
        return DmiFrame.AFI_OK;
    }

    /** Dmi_BroadcastContent from the company id on: C8 01 | 02 | header | serial | status block. */
    @Override
    protected byte[] manufacturerData() {
        byte[] block = new byte[16];
        block[0] = (byte) battery;
        block[1] = (byte) (utcTime != 0 ? 1 : 0);
        block[2] = (byte) productState();
        System.arraycopy(serial, 0, block, 10, 6);
        boolean encrypted = secret != null;
        if (encrypted) {
            block = aes(advertisingKey(), block);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC8);
        out.write(0x01);
        out.write(0x02);
        out.write((encrypted ? 0x80 : 0) | product);
        out.write(serial, 0, 6);
        out.write(block, 0, 16);
        return out.toByteArray();
    }

    /** HMAC-SHA256(secret, "advertising")[0..16], the advertising key the server gives out. */
    public byte[] advertisingKey() {
        return Arrays.copyOf(hmac(secret, "advertising".getBytes(StandardCharsets.US_ASCII)), 16);
    }

    // ---- helpers ----

    protected static byte[] tlv(int tag, byte[] value) {
        byte[] b = new byte[value.length + 2];
        b[0] = (byte) tag;
        b[1] = (byte) value.length;
        System.arraycopy(value, 0, b, 2, value.length);
        return b;
    }

    /** The value of the first top-level entry with this tag, or null. */
    protected static byte[] tlvValue(byte[] list, int tag) {
        for (int i = 0; i + 2 <= list.length; i += 2 + (list[i + 1] & 0xFF)) {
            if ((list[i] & 0xFF) == tag) {
                return Arrays.copyOfRange(list, i + 2, Math.min(list.length, i + 2 + (list[i + 1] & 0xFF)));
            }
        }
        return null;
    }

    /** Big-endian unsigned, as TLV writes numbers (at least one byte). */
    protected static byte[] numberBytes(int value) {
        int width = 4;
        while (width > 1 && (value >>> ((width - 1) * 8)) == 0) width--;
        byte[] out = new byte[width];
        for (int i = 0; i < width; i++) out[i] = (byte) (value >>> ((width - 1 - i) * 8));
        return out;
    }

    protected static int number(byte[] value) {
        int v = 0;
        for (byte b : value) v = (v << 8) | (b & 0xFF);
        return v;
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] serialBytes(String serial) {
        String[] parts = serial.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
