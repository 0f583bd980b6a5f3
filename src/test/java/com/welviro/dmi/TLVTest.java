/*
 * Checks TLV encoding and reading. Numbers are written in the fewest bytes, nested TLVs are
 * concatenated into the outer value, and a read-back byte array is both searched by tag and
 * iterated entry by entry. The second test feeds byte lists that end early and checks which
 * entries iteration still yields.
 */
package com.welviro.dmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TLV, the encoding of every AFI payload: tag, length, value; numbers big-endian in as few bytes as they need. */
@RunWith(RobolectricTestRunner.class)
public class TLVTest {

    /**
     * Takes int literals so that bytes above 0x7F need no cast at each call.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void encodesAndReadsBack() {
        assertArrayEquals(bytes(0x07, 0x01, 0x05), new TLV(7, 5).asBytes());
        // 180000 is 0x02BF20, three bytes, so L = 3; 5 fits in one byte.
        assertArrayEquals(bytes(0x07, 0x03, 0x02, 0xBF, 0x20), new TLV(7, 180000).asBytes());
        // Three empty children of two header bytes each give the outer length 6.
        assertArrayEquals(bytes(0x05, 0x06, 0x01, 0x00, 0x02, 0x00, 0x03, 0x00),
                new TLV(5, new TLV(1, new byte[0]), new TLV(2, new byte[0]), new TLV(3, new byte[0])).asBytes());

        // The list includes a null, and reading must still find tags 1 and 9 while tag 3 yields
        // null.
        byte[] list = TLV.TlvToBytes(Arrays.asList(new TLV(1, 180000), null, new TLV(9, new TLV(2, "door".getBytes()))));
        TLV read = new TLV(list);
        assertEquals(180000, read.getTLvFromTag(1).valueAsNumber());
        assertEquals("door", read.getTLvFromTag(9).valueAsTLV().getTLvFromTag(2).valueAsString());
        assertNull(read.getTLvFromTag(3));
    }

    @Test
    public void cutShortList() {
        // the second entry says 4 value bytes but has 2; a lone tag byte at the end has no header
        List<TLV> entries = new ArrayList<>();
        for (TLV tlv : new TLV(bytes(0x01, 0x01, 0x2A, 0x02, 0x04, 0xAA, 0xBB))) {
            entries.add(tlv);
        }
        assertEquals(2, entries.size());
        // The short entry keeps the two bytes present instead of the four it declares.
        assertArrayEquals(bytes(0xAA, 0xBB), entries.get(1).valueAsBytes());

        entries.clear();
        for (TLV tlv : new TLV(bytes(0x01, 0x01, 0x2A, 0x03))) {
            entries.add(tlv);
        }
        // A lone tag 0x03 with no length byte is dropped, and a null array iterates as empty.
        assertEquals(1, entries.size());
        assertEquals(42, entries.get(0).valueAsNumber());
        assertFalse(new TLV((byte[]) null).iterator().hasNext());
    }
}
