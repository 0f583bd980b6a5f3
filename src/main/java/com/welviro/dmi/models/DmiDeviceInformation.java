/*
 * Holds device version strings and a product model decoded from raw integer fields, and passes the
 * status to DmiStatus.
 */
package com.welviro.dmi.models;

public class DmiDeviceInformation extends DmiStatus {


    private String hardwarewVersion;
    private String firmwareVersion;
    private DeviceModel dmiProduct;

    public String getHardwarewVersion() {
        return hardwarewVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceModel getDmiProduct() {
        return dmiProduct;
    }

    public DmiDeviceInformation(int status, int hardwarePlatform, int hardwareVersionMajor, int hardwareVersionMinor, int hardwareVersionPatch, int softwareVersionMajor, int softwareVersionMinor, int softwareVersionPatch, String productRelease) {
        super(status);

        // Joins each triple with dots, so major 2, minor 1 and patch 0 become "2.1.0".
        hardwarewVersion = (hardwareVersionMajor + "." + hardwareVersionMinor + "." + hardwareVersionPatch);
        firmwareVersion = (softwareVersionMajor + "." + softwareVersionMinor + "." + softwareVersionPatch);

        // Platform codes 3 and 5 map to DMI_V3 and DMI_UM_V3, and any other value gives
        // DMI_UNKNOWN_SUBTYPE.
        if ( hardwarePlatform ==  3 ) dmiProduct = DeviceModel.DMI_V3;
        else if ( hardwarePlatform ==  5 ) dmiProduct = DeviceModel.DMI_UM_V3;
        else  dmiProduct = DeviceModel.DMI_UNKNOWN_SUBTYPE;

    }
    enum DeviceModel{
        DMI_UNKNOWN_SUBTYPE, // Unknown product
        /**
         * The reserved constants keep DMI_V3 at ordinal 3 and DMI_UM_V3 at ordinal 5, matching the
         * platform codes checked in the constructor. Reordering these constants shifts those
         * ordinals.
         */
        reserved_ordinal1,
        reserved_ordinal2,
        DMI_V3,
        DMI_BRIDGE,
        DMI_UM_V3;
    }
}
