/*
 * Stand-in for the Estimote SDK (com.estimote:sdk), which is not served. Only the members the app
 * calls are here.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

/**
 * The beacons to range: one proximity UUID, and a major and minor (null matches any).
 */
public class BeaconRegion {

    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /** Whether a beacon heard belongs to this region. */
    public boolean matches(Beacon beacon) {
        return proximityUUID.equals(beacon.getProximityUUID())
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
