package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A prototype device advertising an Apple iBeacon entry. It carries no lock status.
 */
public class Prototype125_iBeaconBleScanData extends DLBleScanData {
    private String deviceId;

    protected Prototype125_iBeaconBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device.getName());
        this.deviceId = device.getAddress();
    }

    @Override
    public int getLockState() {
        return -1;
    }

    @Override
    public int getBatteryLevel() {
        return -1;
    }

    @Override
    public boolean isBrakeAndGoBack() {
        return false;
    }

    @Override
    public boolean isAutoLockEnabled() {
        return false;
    }

    @Override
    public boolean isBlock2Blocked() {
        return false;
    }

    @Override
    public boolean getValidCalibration() {
        return false;
    }

    @Override
    public boolean isTimeReliable() {
        return false;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localName);
        dest.writeString(deviceId);
        dest.writeByteArray(rawManufacturerData);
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
        super(null, null);
        this.localName = parcel.readString();
        this.deviceId = parcel.readString();
        this.rawManufacturerData = parcel.createByteArray();
    }
}
