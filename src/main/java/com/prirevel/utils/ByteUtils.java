package com.prirevel.utils;

public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    // Byte-wise xor; the result has the length of the shorter array.
    public static byte[] xor(byte[] a, byte[] b) {
        int length = Math.min(a.length, b.length);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    // Big-endian: b0 is the most significant byte.
    public static long quadrupelBytesToLong(byte b0, byte b1, byte b2, byte b3) {
        return ((long) (b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    // Big-endian: b0 is the most significant byte.
    public static int duppelBytesToInt(byte b0, byte b1) {
        return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
    }
}
