package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_SerialNumber;

/**
 * The device paired with this one. Role 1: the other device is the server (e.g. the lock a
 * Danapad is paired with), role 2: it is the client. productType is a DLDevice.DeviceModel
 * ordinal. An all-zero serial means no pairing.
 */
public class DevicePairing extends DmiStatus {

    private final int role;
    private final Dmi_SerialNumber serialId;
    private final int product_type;

    public DevicePairing(int status, int role, Dmi_SerialNumber serialId, int productType) {
        super(status);
        this.role = role;
        this.serialId = serialId;
        this.product_type = productType;
    }

    public int getRole() {
        return role;
    }

    public Dmi_SerialNumber getSerialId() {
        return serialId;
    }

    public int getProduct_type() {
        return product_type;
    }
}
