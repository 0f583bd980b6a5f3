/*
 * Test-side door to the app's MWM framing, for the stand-in MWM lock (part of stubs/devices, not
 * of the app). MWMPacket is package-private, so the stand-in builds and opens frames through this
 * class, with the app's own code and crypto.
 */
package com.prirevel.protocols.mwm;

public final class MwmFrames {

    private MwmFrames() {
    }

    /** A plain frame: 01 L class cmd payload X. */
    public static byte[] plain(byte commandClass, byte command, byte[] payload) {
        return new MWMPacket(commandClass, command, payload).asByteArray();
    }

    /** An encrypted frame: 01 L 0A 01 00 AES(key)(class cmd payload, zero-padded) X. */
    public static byte[] encrypted(byte commandClass, byte command, byte[] payload, byte[] key) {
        return new MWMPacket(commandClass, command, payload).asEncryptedByteArray(key);
    }

    /** Class, command and payload of a whole plain frame whose checksum holds. */
    public static byte[] open(byte[] frame) {
        MWMPacket packet = new MWMPacket(frame);
        return join(packet);
    }

    /** Class, command and the 14 payload bytes inside an encrypted frame. */
    public static byte[] decrypt(byte[] frame, byte[] key) {
        return join(new MWMPacket(new MWMPacket(frame), key));
    }

    private static byte[] join(MWMPacket packet) {
        byte[] payload = packet.getPayLoad();
        byte[] result = new byte[payload.length + 2];
        result[0] = (byte) packet.getCommandClass();
        result[1] = (byte) packet.getCommand();
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }
}
