package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A prototype device advertising an Apple iBeacon entry. Like a device in DFU mode, it carries no lock status.
 */
public class Prototype125_iBeaconBleScanData extends DFUBleScanData {

    protected Prototype125_iBeaconBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device);
    }

    public static final Parcelable.Creator<Prototype125_iBeaconBleScanData> CREATOR = new Parcelable.Creator<Prototype125_iBeaconBleScanData>() {
        public Prototype125_iBeaconBleScanData createFromParcel(Parcel in) {
            return new Prototype125_iBeaconBleScanData(in);
        }

        public Prototype125_iBeaconBleScanData[] newArray(int size) {
            return new Prototype125_iBeaconBleScanData[size];
        }
    };

    public Prototype125_iBeaconBleScanData(Parcel parcel) {
        super(parcel);
    }
}
