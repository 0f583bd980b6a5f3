/*
 * Result of a Wi-Fi scan: the DMI status plus the AccessPoint entries found, kept as the same list
 * object the caller passed in.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Bridge;

import java.util.List;

public class WifiScan extends DmiStatus {

    private final List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints;

    public WifiScan(int status, List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints) {
        super(status);
        this.accessPoints = accessPoints;
    }

    public List<Dmi_AfiClient_Bridge.AccessPoint> getAccessPoints() {
        return accessPoints;
    }
}
