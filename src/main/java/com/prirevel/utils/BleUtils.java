package com.prirevel.utils;

import com.prirevel.keys.DLKey;

public class BleUtils {

    // IEEE OUI of BlueRadios, Inc.
    private static final String BLUE_RADIOS_OUI = "EC:FE:7E";

    // The autoConnect argument of connectGatt: a direct connection (false) for every key type,
    // since the service connects right after a scan has seen the device.
    public static boolean getAndroidVersionPreferedAutoConnectType(DLKey.DLKeyType keyType) {
        return false;
    }

    public static boolean isBlueRadiosModuleAddress(String macAddress) {
        return macAddress != null && macAddress.toUpperCase().startsWith(BLUE_RADIOS_OUI);
    }
}
