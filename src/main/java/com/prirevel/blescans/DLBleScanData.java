package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import com.prirevel.keys.DLKey;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;

public abstract class DLBleScanData implements Parcelable {
    protected String localName;
    protected byte[] rawManufacturerData;

    protected byte[] advertisementKey;
    protected boolean wasDecrypted = false;

    protected static final byte MANUFACTURE_SPECIFIC_DATA = (byte) 0xFF;
    protected static final byte COMPANY_IDENTIFIER_BYTE1_PRIREVEL = (byte) 0xC8;
    protected static final byte COMPANY_IDENTIFIER_BYTE2_PRIREVEL = (byte) 0x01;    // Want little endian encoding
    protected static final byte MWM_PAYLOAD_VERSION = (byte) 0x01;
    protected static final byte DMI_PAYLOAD_VERSION = (byte) 0x02;
    protected static final byte DFU_PAYLOAD_VERSION = (byte) 0x03;
    protected static final byte APPLE_iBEACON_IDENTIFIER = (byte) 0x02;   // Company identifier type iBeacon
    protected static final byte COMPANY_IDENTIFIER_BYTE1_APPLE = (byte) 0x4C;
    protected static final byte COMPANY_IDENTIFIER_BYTE2_APPLE = (byte) 0x00;    // Want little endian encoding


    public void setDecryptionKey(byte[] key) {
        this.advertisementKey = key;
    }

    protected DLBleScanData(byte[] rawManufacturerData, String localName) {
        this.localName = localName;
        this.rawManufacturerData = rawManufacturerData;
    }

    /**
     * @return -1 if the status is unavailable, otherwise 0 for unlocked and 1 for locked.
     */
    public abstract int getLockState();

    /**
     * @return the battery level, or -1 if unavailable.
     */
    public abstract int getBatteryLevel();

    /**
     * @return whether the lock is in auto brake and go back mode.
     */
    public abstract boolean isBrakeAndGoBack();

    /**
     * @return whether auto-lock is enabled.
     */
    public abstract boolean isAutoLockEnabled();

    /**
     * @return whether the device is configured for Bloc-2-Bloc.
     */
    public abstract boolean isBlock2Blocked();

    /**
     * @return whether the device is in a calibrated state.
     */
    public abstract boolean getValidCalibration();

    /**
     * @return whether the UTC time in the lock is reliable.
     */
    public abstract boolean isTimeReliable();

    /**
     * @return the identifier of the device.
     */
    public abstract String getDeviceId();


    /**
     * @return the advertised name of the device, or null if none is included
     */
    public String getLocalName() {
        return this.localName;
    }

    /**
     * This is used to determine if the given advertisement data still matches.
     */
    public boolean isEqualTo(byte[] newAdvertisementValue) {
        if (newAdvertisementValue == null) return true;

        for (int i = 0; i < newAdvertisementValue.length; i++) {
            int len = (int) (newAdvertisementValue[i]);
            if (len > 0) {
                // We assume this value is a data entry where the second value is the advertisement type
                if (len >= 5 && newAdvertisementValue[i + 1] == MANUFACTURE_SPECIFIC_DATA && //Type
                        newAdvertisementValue[i + 2] == COMPANY_IDENTIFIER_BYTE1_PRIREVEL && newAdvertisementValue[i + 3] == (byte) 0x01) {  // Company identifier bytes 1 and 2
                    return Arrays.equals(this.rawManufacturerData, Arrays.copyOfRange(newAdvertisementValue, i + 1, i + len + 1));    // Entry contents after the length byte
                }
            } else {
                // A length with 0-value indicates end of data
                break;
            }
            i += len;
        }

        return true;
    }

    public static DLBleScanData parseData(byte[] newAdvertisementValue, BluetoothDevice device) {
        DLBleScanData result = validateAsPolyManufactureSpecificData(newAdvertisementValue, device);
        if (result == null) {
            result = validateAsIbeaconEntry125Prototype(newAdvertisementValue, device);
        }
        return result;
    }

    private static DLBleScanData validateAsPolyManufactureSpecificData(byte[] mAdvertisementData, BluetoothDevice device) {
        if (device != null) {
            if (device.getName() != null && device.getName().startsWith("pelratro")) {
                return new MWMBleScanData(null, device); // Recognised by name alone, without manufacturer data
            }

            for (int i = 0; i < mAdvertisementData.length; i++) {
                int len = (int) (mAdvertisementData[i]);
                if (len > 0) {
                    // We assume this value is a data entry where the second value is the advertisement type
                    if (len >= 5 && mAdvertisementData[i + 1] == MANUFACTURE_SPECIFIC_DATA && //Type
                            mAdvertisementData[i + 2] == COMPANY_IDENTIFIER_BYTE1_PRIREVEL && //Company identifier byte 1
                            mAdvertisementData[i + 3] == COMPANY_IDENTIFIER_BYTE2_PRIREVEL) {  // Company identifier byte 2
                        if (mAdvertisementData[i + 4] == DMI_PAYLOAD_VERSION) {
                            byte[] data = Arrays.copyOfRange(mAdvertisementData, i + 1, i + len + 1);
                            return new DMIBleScanData(data, device);
                        } else if (mAdvertisementData[i + 4] == MWM_PAYLOAD_VERSION) { // MWM
                            byte[] data = Arrays.copyOfRange(mAdvertisementData, i + 1, i + len + 1);
                            return new MWMBleScanData(data, device);
                        } else if (mAdvertisementData[i + 4] == DFU_PAYLOAD_VERSION) { // DFU
                            byte[] data = Arrays.copyOfRange(mAdvertisementData, i + 1, i + len + 1);
                            return new DFUBleScanData(data, device);
                        }
                    }
                } else {
                    // A length with 0-value indicates end of data
                    break;
                }
                i += len;
            }
        }
        return null;
    }

    private static DLBleScanData validateAsIbeaconEntry125Prototype(byte[] mAdvertisementData, BluetoothDevice device) {
        for (int i = 0; i < mAdvertisementData.length; i++) {
            int len = (int) (mAdvertisementData[i]);
            if (len > 0) {
                // We assume this value is a data entry where the second value is the advertisement type
                if (len >= 5 && mAdvertisementData[i + 1] == MANUFACTURE_SPECIFIC_DATA && //Type
                        mAdvertisementData[i + 2] == COMPANY_IDENTIFIER_BYTE1_APPLE && //Company identifier byte 1
                        mAdvertisementData[i + 3] == COMPANY_IDENTIFIER_BYTE2_APPLE) { // Company identifier byte 2
                    byte[] data = Arrays.copyOfRange(mAdvertisementData, i + 1, i + len + 1);    // Entry contents after the length byte
                    if (mAdvertisementData[i + 4] == APPLE_iBEACON_IDENTIFIER) {
                        return new Prototype125_iBeaconBleScanData(data, device);
                    }
                }
            } else {
                // A length with 0-value indicates end of data
                break;
            }
            i += len;
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DLBleScanData) {
            return Arrays.equals(this.rawManufacturerData, ((DLBleScanData) object).rawManufacturerData);
        }

        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.rawManufacturerData);
    }

    @Override
    public String toString() {
        return DLBleScanData.class.getSimpleName() + ": {localName: " + localName
                + ", keyType: " + getKeyType()
                + ", polyManufactureSpecific: " + ByteUtils.byteArrayToHexString(rawManufacturerData);
    }

    public DLKey.DLKeyType getKeyType() {
        if (this instanceof MWMBleScanData) {
            int designId = ((MWMBleScanData) this).getDesignId();
            switch (designId) {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                    return DLKey.DLKeyType.V1;
                default:
                    return DLKey.DLKeyType.V2;
            }
        } else if (this instanceof DMIBleScanData) {
            return DLKey.DLKeyType.V3;
        }
        return null;
    }
}
