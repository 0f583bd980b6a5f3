/*
 * Checks MWMPacket framing both ways: building a frame from class, command and payload, parsing it
 * back, rejecting damaged frames, and AES-wrapping a frame under a 16-byte key. Frames are built
 * with asByteArray or asEncryptedByteArray and read with the byte-array constructor. The
 * two-argument constructor takes an already parsed outer packet and the key and yields the inner
 * packet.
 */
package com.prirevel.protocols.mwm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MWM frame (01 L class cmd payload X, X making the XOR of L..X equal FF) and its AES session encryption. */
@RunWith(RobolectricTestRunner.class)
public class MWMPacketTest {

    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] PAYLOAD = {0x11, 0x22, 0x33};

    @Test
    public void frameChecksumAndParse() {
        byte[] frame = new MWMPacket((byte) 0x05, (byte) 0x02, PAYLOAD).asByteArray();
        // L counts class, command, payload and X, 1 + 1 + 3 + 1 = 6. X is FF ^ 06 ^ 05 ^ 02 ^ 11 ^
        // 22 ^ 33, which is FF ^ 01 = FE.
        assertArrayEquals(new byte[]{0x01, 0x06, 0x05, 0x02, 0x11, 0x22, 0x33, (byte) (0xFF ^ 0x06 ^ 0x05 ^ 0x02 ^ 0x11 ^ 0x22 ^ 0x33)}, frame);

        MWMPacket parsed = new MWMPacket(frame);
        assertEquals(0x05, parsed.getCommandClass());
        assertEquals(0x02, parsed.getCommand());
        assertArrayEquals(PAYLOAD, parsed.getPayLoad());

        // a frame longer than 127 bytes: its length byte reads unsigned
        byte[] longPayload = new byte[200];
        // 200 payload bytes give L = 203, above 127, and the payload must still come back
        // unchanged.
        assertArrayEquals(longPayload, new MWMPacket(new MWMPacket((byte) 0x05, (byte) 0x02, longPayload).asByteArray()).getPayLoad());
    }

    @Test
    public void damagedFramesAreNotRead() {
        byte[] frame = new MWMPacket((byte) 0x05, (byte) 0x02, PAYLOAD).asByteArray();

        byte[] flipped = frame.clone();
        // Index 5 is the payload's second byte; one flipped bit breaks the XOR check.
        flipped[5] ^= 0x40;
        byte[] truncated = Arrays.copyOf(frame, frame.length - 1);
        byte[] badStart = frame.clone();
        badStart[0] = 0x02;
        // A bad checksum, a frame one byte short and a start byte other than 01 each give class 0
        // and a null payload.
        for (byte[] bad : new byte[][]{flipped, truncated, badStart}) {
            MWMPacket p = new MWMPacket(bad);
            assertEquals(0, p.getCommandClass());
            assertNull(p.getPayLoad());
        }

        // a single byte is the lock's error answer: it becomes the class
        assertEquals(0x7E, new MWMPacket(new byte[]{0x7E}).getCommandClass());
    }

    @Test
    public void encryptionRoundTrip() {
        byte[] frame = new MWMPacket((byte) 0x05, (byte) 0x02, PAYLOAD).asEncryptedByteArray(KEY);
        // 01 L 0A 01 00, one AES block (class, cmd, payload, zero padded), X
        assertEquals(16 + 6, frame.length);
        // L counts 0A, 01, 00, the 16-byte block and X: 3 + 16 + 1 = 20.
        assertEquals(16 + 4, frame[1]);

        MWMPacket outer = new MWMPacket(frame);
        assertEquals(0x0A, outer.getCommandClass());
        assertEquals(0x01, outer.getCommand());

        MWMPacket inner = new MWMPacket(outer, KEY);
        assertEquals(0x05, inner.getCommandClass());
        assertEquals(0x02, inner.getCommand());
        // The inner payload is the decrypted block less class and command, 16 - 2 = 14 bytes with
        // padding, so only its first three bytes are compared.
        assertEquals(14, inner.getPayLoad().length);
        assertArrayEquals(PAYLOAD, Arrays.copyOf(inner.getPayLoad(), 3));
    }

    @Test
    public void wrongKeyDoesNotDecrypt() {
        byte[] frame = new MWMPacket((byte) 0x05, (byte) 0x02, PAYLOAD).asEncryptedByteArray(KEY);
        byte[] wrong = KEY.clone();
        wrong[0] ^= 1;

        MWMPacket inner = new MWMPacket(new MWMPacket(frame), wrong);
        // With one key bit changed, neither the first three payload bytes nor the class and
        // command, packed as 0x0502, come back.
        assertNotEquals(Arrays.toString(PAYLOAD), Arrays.toString(Arrays.copyOf(inner.getPayLoad(), 3)));
        assertNotEquals(0x0502, (inner.getCommandClass() << 8) | (inner.getCommand() & 0xFF));
    }
}
