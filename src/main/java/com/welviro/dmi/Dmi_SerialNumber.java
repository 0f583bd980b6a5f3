package com.welviro.dmi;

/**
 * A DMI network address: 6 bytes, written as colon-separated hex in byte order, e.g.
 * "9b:61:86:d5:76:8a" is the bytes 9B 61 86 D5 76 8A. The text form is lower case; parsing
 * accepts either case.
 */
public class Dmi_SerialNumber {

    static final int LENGTH = 6;

    final byte[] bytes;

    public Dmi_SerialNumber(String colonSeparated) {
        String[] parts = colonSeparated.split(":");
        bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    Dmi_SerialNumber(byte[] bytes) {
        this.bytes = bytes;
    }

    public String colonSeparatedString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
