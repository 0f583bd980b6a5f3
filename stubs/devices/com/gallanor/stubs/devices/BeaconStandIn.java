/*
 * Stand-in for a Bluetooth beacon (part of stubs/devices, not of the app): it only advertises,
 * as an iBeacon (Apple's company id, type 0x02, length 0x15, proximity UUID, major, minor,
 * measured power), and offers no GATT services.
 */
package com.gallanor.stubs.devices;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BeaconStandIn extends StandInDevice {

    private final UUID proximityUUID;
    private final int major;
    private final int minor;

    public BeaconStandIn(String mac, UUID proximityUUID, int major, int minor) {
        super(mac, null);
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    protected byte[] manufacturerData() {
        return ByteBuffer.allocate(25).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(proximityUUID.getMostSignificantBits()).putLong(proximityUUID.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }
}
