package com.welviro.dmi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One tag-length-value entry, as used in every AFI payload.
 *
 * Wire encoding of an entry: 1 byte tag, 1 byte length (unsigned, so at most 255 value bytes),
 * then the value. A list of entries is the entries back to back, e.g. 05 06 01 00 02 00 03 00.
 * Numbers are written big-endian in as few bytes as they need (at least one, at most four), so
 * 5 is 05 and 180000 is 02 BF 20; valueAsNumber reads any width up to four bytes back.
 *
 * A TLV built from encoded bytes, new TLV(bytes), is a container: its value is those bytes.
 * Iterating any TLV walks the entries encoded in its value.
 */
class TLV implements Iterable<TLV> {

    int tag;
    int length;
    byte[] bytes;

    /** A container over a list of encoded entries; null reads as an empty list. */
    TLV(byte[] encoded) {
        this.tag = 0;
        this.bytes = encoded != null ? encoded : new byte[0];
        this.length = this.bytes.length;
    }

    TLV(int tag, byte[] value) {
        this.tag = tag & 0xFF;
        this.bytes = value != null ? value : new byte[0];
        this.length = this.bytes.length;
    }

    TLV(int tag, int value) {
        this(tag, numberToBytes(value));
    }

    TLV(int tag, TLV... children) {
        this(tag, TlvToBytes(Arrays.asList(children)));
    }

    private static byte[] numberToBytes(int value) {
        int width = 4;
        while (width > 1 && (value >>> ((width - 1) * 8)) == 0) {
            width--;
        }
        byte[] out = new byte[width];
        for (int i = 0; i < width; i++) {
            out[i] = (byte) (value >>> ((width - 1 - i) * 8));
        }
        return out;
    }

    /** Big-endian, unsigned; an empty value reads as 0. */
    int valueAsNumber() {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    byte[] valueAsBytes() {
        return bytes;
    }

    String valueAsString() {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /** The value read as a list of entries. */
    TLV valueAsTLV() {
        return new TLV(bytes);
    }

    /** The first top-level entry of the value with this tag, or null. */
    TLV getTLvFromTag(int tag) {
        for (TLV tlv : this) {
            if (tlv.tag == (tag & 0xFF)) {
                return tlv;
            }
        }
        return null;
    }

    byte[] asBytes() {
        byte[] out = new byte[bytes.length + 2];
        out[0] = (byte) tag;
        out[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, out, 2, bytes.length);
        return out;
    }

    /** Null entries are left out. */
    static byte[] TlvToBytes(List<TLV> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV tlv : tlvs) {
            if (tlv != null) {
                byte[] b = tlv.asBytes();
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    String toOutputIDDebugString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Dmi_AfiClient_UMV3.OutputID.fromByte((byte) tag)).append(": ");
        for (TLV child : this) {
            sb.append("[tag ").append(child.tag).append(" = ").append(child.valueAsNumber()).append("] ");
        }
        return sb.toString();
    }

    /** Entries are read while a full header fits; a value cut short keeps the bytes there are. */
    @Override
    public Iterator<TLV> iterator() {
        List<TLV> entries = new ArrayList<>();
        int i = 0;
        while (i + 2 <= bytes.length) {
            int entryTag = bytes[i] & 0xFF;
            int entryLength = bytes[i + 1] & 0xFF;
            int end = Math.min(bytes.length, i + 2 + entryLength);
            entries.add(new TLV(entryTag, Arrays.copyOfRange(bytes, i + 2, end)));
            i = i + 2 + entryLength;
        }
        return entries.iterator();
    }
}
