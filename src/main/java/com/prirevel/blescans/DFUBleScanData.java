/*
 * Scan result for a device in firmware update mode. The parent keeps the raw manufacturer data and
 * the name, the id comes from the Bluetooth address, and every status query gets a fixed neutral
 * answer (-1 or false). It can be passed between components as a Parcelable; writeToParcel and the
 * Parcel constructor must use the same field order.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device advertising in DFU (firmware update) mode, payload version 0x03. It carries no lock status.
 */
public class DFUBleScanData extends DLBleScanData {
    private String deviceId;

    protected DFUBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device.getName());
        // The id is the device's Bluetooth hardware address as reported by getAddress.
        this.deviceId = device.getAddress();
    }

    @Override
    public int getLockState() {
        // -1 stands for "no value", because this payload carries no lock state or battery level to
        // read.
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
        // The fields are written as name, then id, then raw data, and the Parcel constructor reads
        // them back in that order, so the two must change together.
        dest.writeString(localName);
        dest.writeString(deviceId);
        dest.writeByteArray(rawManufacturerData);
    }

    public static final Parcelable.Creator<DFUBleScanData> CREATOR = new Parcelable.Creator<DFUBleScanData>() {
        public DFUBleScanData createFromParcel(Parcel in) {
            return new DFUBleScanData(in);
        }

        public DFUBleScanData[] newArray(int size) {
            return new DFUBleScanData[size];
        }
    };

    public DFUBleScanData(Parcel parcel) {
        // Passes nulls to the parent and then sets the fields directly from the parcel.
        super(null, null);
        this.localName = parcel.readString();
        this.deviceId = parcel.readString();
        this.rawManufacturerData = parcel.createByteArray();
    }
}
