/*
 * Stand-in wire format (part of stubs/devices, not of the app): the frames the stand-in DMI engine
 * (com.welviro.dmi.ShadowDmi, in place of the native DMI library) and the stand-in DMI devices
 * (V3 lock, Danapad, bridge) exchange over the DMI UART service (write BCE90002, notify BCE90003).
 * The real engine's wire format is not available; this one is defined here, once, for both sides.
 *
 *   [0]       SOF 0xD5
 *   [1..2]    L, big endian: the number of bytes from [3] to the end of the payload
 *   [3..8]    destination serial (6 bytes)
 *   [9..14]   source serial (6 bytes)
 *   [15]      sequence number; a reply carries the request's
 *   [16]      opcode; a reply has bit 7 set (OP_x | REPLY)
 *   [17]      AFI status of a reply: 0 = done, else the AFI error; 0 in requests
 *   [18..]    payload (L - 15 bytes)
 *   last two  CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over [1] .. end of payload, big endian
 *
 * Payloads: TLV (1 byte tag, 1 byte length) as com.welviro.dmi.TLV writes it, unless said otherwise
 * at the opcode. A frame may arrive cut into notifications/writes of any size; Reassembler joins
 * them and skips bytes that do not start a frame with a good CRC.
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class DmiFrame {

    public static final int SOF = 0xD5;
    public static final int REPLY = 0x80;
    private static final int HEADER = 18;

    // link / session
    public static final int OP_CONNECT = 0x01;
    public static final int OP_DISCONNECT = 0x02;
    // authority
    public static final int OP_LOGIN = 0x10;               // payload: the login token blob
    public static final int OP_ENROLL = 0x11;              // payload: enrollment token; reply: enrollment result
    public static final int OP_ENROLL_CONFIRM = 0x12;      // payload: confirmation token
    public static final int OP_DISENROLL = 0x13;           // reply: disenrollment token
    public static final int OP_GET_PAIRED = 0x14;          // reply: pairing record (Dmi_AfiClient_Authority layout)
    public static final int OP_SET_PAIRED = 0x15;          // payload: pairing record
    // time
    public static final int OP_TIME_SET = 0x20;            // payload: epoch seconds, 4 bytes big endian
    // device
    public static final int OP_IDENTIFY = 0x30;
    public static final int OP_DEVICE_INFO = 0x31;         // reply: product, hw M m p, fw M m p (1 byte each), then the fw id text
    public static final int OP_DFU = 0x32;
    public static final int OP_RESET_SETTINGS = 0x33;
    public static final int OP_EXT_SET_NETWORK_STATE = 0x34; // payload: 1 byte state
    public static final int OP_EXT_GET_SERIAL = 0x35;        // payload: 1 byte port
    // lock mechanism
    public static final int OP_LOCK_OPERATE = 0x40;        // payload: 1 byte, 2 unlock / 3 lock
    public static final int OP_LOCK_GET_SETTINGS = 0x41;   // payload: [tag, 0] per setting; reply: TLV(tag, value)
    public static final int OP_LOCK_SET_SETTINGS = 0x42;   // payload: TLV(tag, value)
    public static final int OP_LOCK_SET_CALIBRATION = 0x43; // payload: 1 byte, 0 unlocked / 1 locked point
    public static final int OP_LOCK_AUTO_CALIBRATE = 0x44;
    public static final int OP_LOCK_GET_STATE = 0x45;      // reply: 3 bytes, locked (1/0), calibration points (bit 0 unlocked, bit 1 locked), initialised (1/0)
    // pin codes
    public static final int OP_PIN_GET_INFO = 0x50;        // reply: TLV 1 max codes, 2 digits, 3 max identifiers
    public static final int OP_PIN_SET_SETTINGS = 0x51;
    public static final int OP_PIN_GET_SETTINGS = 0x52;
    public static final int OP_PIN_SET_CODES = 0x53;       // payload: TLV(id, TLV(3 status), TLV(1 digits))
    public static final int OP_PIN_GET_CODES = 0x54;       // reply: TLV(id, TLV(1 digits), TLV(2 identifier), TLV(3 status))
    // universal module outputs / inputs
    public static final int OP_OUTPUTS_SET_SETTINGS = 0x60;
    public static final int OP_OUTPUTS_GET_SETTINGS = 0x61;
    public static final int OP_OUTPUTS_OPERATE = 0x62;
    public static final int OP_OUTPUTS_GET_STATES = 0x63;
    public static final int OP_INPUTS_GET_STATES = 0x64;
    // bridge
    public static final int OP_WIFI_CONNECT = 0x70;        // payload: TLV(1 ssid) TLV(2 passphrase)
    public static final int OP_WIFI_SCAN = 0x71;           // reply: TLV(1, TLV(2 ssid) TLV(3 rssi) TLV(4 encryption)) per access point
    public static final int OP_WIFI_DISCONNECT = 0x72;
    public static final int OP_WIFI_GET_AP = 0x73;         // reply: as OP_WIFI_SCAN, the connected access point only

    // AFI errors a device answers (the app's AfiException reads 5, 64, 65, 94, 95, 105, 108 by name)
    public static final int AFI_OK = 0;
    public static final int AFI_BUSY = 5;
    public static final int AFI_NOT_PERMITTED = 64;
    public static final int AFI_NOT_LOGGED_IN = 65;
    public static final int AFI_NOT_CALIBRATED = 66;
    public static final int AFI_NOT_SUPPORTED = 67;
    public static final int AFI_INVALID_PARAMETER = 68;
    public static final int AFI_TOKEN_NOT_YET_VALID = 94;
    public static final int AFI_TOKEN_EXPIRED = 95;
    public static final int AFI_SIGNATURE = 105;
    public static final int AFI_CERTIFICATE = 108;

    public final byte[] destination;
    public final byte[] source;
    public final int sequence;
    public final int opcode;
    public final int afiStatus;
    public final byte[] payload;

    public DmiFrame(byte[] destination, byte[] source, int sequence, int opcode, int afiStatus, byte[] payload) {
        this.destination = destination.clone();
        this.source = source.clone();
        this.sequence = sequence & 0xFF;
        this.opcode = opcode & 0xFF;
        this.afiStatus = afiStatus & 0xFF;
        this.payload = payload != null ? payload.clone() : new byte[0];
    }

    public boolean isReply() {
        return (opcode & REPLY) != 0;
    }

    /** The reply to this request, from its destination back to its source. */
    public DmiFrame reply(int afiStatus, byte[] payload) {
        return new DmiFrame(source, destination, sequence, opcode | REPLY, afiStatus, payload);
    }

    public byte[] encode() {
        int l = HEADER - 3 + payload.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SOF);
        out.write(l >> 8);
        out.write(l);
        out.write(destination, 0, 6);
        out.write(source, 0, 6);
        out.write(sequence);
        out.write(opcode);
        out.write(afiStatus);
        out.write(payload, 0, payload.length);
        byte[] b = out.toByteArray();
        int crc = crc16(b, 1, b.length - 1);
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    static int crc16(byte[] b, int from, int length) {
        int crc = 0xFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Joins received pieces into frames. */
    public static final class Reassembler {
        private byte[] buffer = new byte[0];

        public void clear() {
            buffer = new byte[0];
        }

        /** Adds received bytes; returns the next whole frame, or null. Call again with no bytes for more. */
        public DmiFrame add(byte[] bytes) {
            if (bytes != null && bytes.length > 0) {
                byte[] b = Arrays.copyOf(buffer, buffer.length + bytes.length);
                System.arraycopy(bytes, 0, b, buffer.length, bytes.length);
                buffer = b;
            }
            while (buffer.length > 0) {
                if ((buffer[0] & 0xFF) != SOF) {
                    buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                    continue;
                }
                if (buffer.length < 3) {
                    return null;
                }
                int l = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
                if (l < HEADER - 3) {
                    buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                    continue;
                }
                int total = 3 + l + 2;
                if (buffer.length < total) {
                    return null;
                }
                int crc = ((buffer[total - 2] & 0xFF) << 8) | (buffer[total - 1] & 0xFF);
                if (crc != crc16(buffer, 1, total - 3)) {
                    buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                    continue;
                }
                byte[] f = Arrays.copyOf(buffer, total);
                buffer = Arrays.copyOfRange(buffer, total, buffer.length);
                return new DmiFrame(Arrays.copyOfRange(f, 3, 9), Arrays.copyOfRange(f, 9, 15), f[15], f[16], f[17],
                        Arrays.copyOfRange(f, HEADER, total - 2));
            }
            return null;
        }
    }
}
