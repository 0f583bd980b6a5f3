/*
 * Reads lock status from a manufacturer-data entry with the MWM payload version, or, for a device
 * whose name starts with pelratro, from the name alone. decryptIfNecessary takes the 17 bytes
 * after the type, company and version bytes and keeps the first as a meta byte. It either uses the
 * remaining 16 as plain data or AES-decrypts them with the key from setDecryptionKey, keeping the
 * result in decryptedData only when it starts with 0xAE. Each status getter calls
 * decryptIfNecessary first and falls back to -1 or false while decryptedData is null.
 */
package com.prirevel.blescans;

import com.prirevel.utils.MLog;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirevel.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MWMBleScanData extends DLBleScanData {
    /**
     * Indices into decryptedData, whose byte 0 is the 0xAE marker; index 1 is also where the
     * 16-byte block starts within the 17 payload bytes.
     */
    private static final int ADVERTISEMENT_INDEX_LOCK_STATE = 1;
    private static final int ADVERTISEMENT_INDEX_BATTERY_LEVEL = 2;
    private static final int ADVERTISEMENT_INDEX_DESIGN_ID = 3;
    private static final int ADVERTISEMENT_INDEX_CONTENT_FLAGS = 4;

    private String deviceId;
    private byte[] decryptedData; // Just the 16 bytes of broadcast, non-encrypted
    /**
     * First payload byte, stored by decryptIfNecessary: 0x80 marks an encrypted block, 0x01
     * inclusion ready, 0x02 slek set and 0x10 Z-Wave, the last three read only for design ids of 9
     * or more.
     */
    private byte mwmMetaByte;

    private static final int SUB_ARRAY_OFFSET = 4;


    /**
     * @return -1 if the status is unavailable, otherwise 0 for unlocked and 1 for locked.
     */
    @Override
    public int getLockState() {
        decryptIfNecessary();
        // Only the low bit counts: 0x03 gives 1 (locked), 0x02 gives 0.
        return decryptedData != null ? decryptedData[ADVERTISEMENT_INDEX_LOCK_STATE] & 0x01 : -1;
    }

    /**
     * @return the battery level, or -1 if unavailable.
     */
    @Override
    public int getBatteryLevel() {
        decryptIfNecessary();
        return decryptedData != null ? decryptedData[ADVERTISEMENT_INDEX_BATTERY_LEVEL] : -1;
    }

    /**
     * @return whether the lock is in auto brake and go back mode.
     */
    @Override
    public boolean isBrakeAndGoBack() {
        decryptIfNecessary();
        // Content flags bits: 0x01 auto-lock, 0x02 brake and go back, 0x04 reliable time, 0x10
        // Bloc-2-Bloc; 0x13 sets all but reliable time.
        return decryptedData != null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0b00000010) == 0b00000010;
    }

    /**
     * @return whether auto-lock is enabled.
     */
    @Override
    public boolean isAutoLockEnabled() {
        decryptIfNecessary();
        return decryptedData != null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0b00000001) == 0b00000001;
    }

    /**
     * @return whether the device is in a calibrated state.
     */
    @Override
    public boolean getValidCalibration() {
        decryptIfNecessary();
        boolean reliableCalibrationSinceReset = reliableCalibrationSinceReset();
        return reliableCalibrationSinceReset;
    }

    /**
     * @return whether the device has performed a successful calibration and has not been reset since.
     */
    private boolean reliableCalibrationSinceReset() {
        decryptIfNecessary();
        return decryptedData != null && (decryptedData[9] & 0x04) > 0;
    }

    /**
     * @return whether the UTC time in the lock is reliable.
     */
    @Override
    public boolean isTimeReliable() {
        decryptIfNecessary();
        return decryptedData != null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0b00000100) == 0b00000100;
    }

    /**
     * @return whether the device is configured for Bloc-2-Bloc.
     */
    @Override
    public boolean isBlock2Blocked() {
        decryptIfNecessary();
        return decryptedData != null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0b00010000) == 0b00010000;
    }

    /**
     * @return the Bluetooth address of the device.
     */

    @Override
    public String getDeviceId() {
        return deviceId;
    }


    /**
     * The device must not be null and its address becomes the id; rawManufacturerData is null for
     * devices recognised by name alone, which leaves the status getters at -1 or false.
     */
    protected MWMBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device.getName());
        this.deviceId = device.getAddress();
    }

    public boolean inclusionReady() {
        // Calling getDesignId first also runs decryptIfNecessary, which fills mwmMetaByte before
        // it is read below; a pelratro name skips that but then takes the name branch.
        int designId = getDesignId();
        boolean tmp;
        if (designId < 9) {
            // Design ids below 9 signal readiness by the pelratro_ or lock_ name prefix instead of
            // the meta byte.
            tmp = this.localName != null && (this.localName.startsWith("pelratro_") || this.localName.startsWith("lock_"));
            return tmp;
        } else {
            boolean temp = (this.mwmMetaByte & 0x01) > 0;
            return temp;
        }
    }

    public boolean slekIsSet() {
        int designId = getDesignId();
        if (designId < 9) {
            MLog.d("slekIsSet? localname: ", localName);
            return this.localName == null || !this.localName.startsWith("pelratro_") && !this.localName.startsWith("lock_");
        } else {
            boolean temp = (this.mwmMetaByte & 0x02) > 0;
            return temp;
        }
    }

    public boolean isZWaveEnabled() {
        return this.getDesignId() >= 9 && (this.mwmMetaByte & 0x10) > 0;
    }

    public int getDesignId() {
        if (localName!= null && localName.startsWith("pelratro")){
            // Any name starting with pelratro gives design id 8, without looking at the data.
            return 8;
        }
        decryptIfNecessary();
        return decryptedData != null && decryptedData.length >= ADVERTISEMENT_INDEX_DESIGN_ID ? decryptedData[ADVERTISEMENT_INDEX_DESIGN_ID] : -1;
    }

    public boolean isDeprecatedVanilla() {
        return this.localName.startsWith("pelratro_") || this.localName.startsWith("lock_");
    }

    private void decryptIfNecessary() {
        // Only a 17-byte payload after the type, company and version bytes is used; other lengths
        // leave decryptedData and mwmMetaByte as they were.
        if (rawManufacturerData == null || rawManufacturerData.length <= SUB_ARRAY_OFFSET) return;
        final byte[] bytes = Arrays.copyOfRange(rawManufacturerData, SUB_ARRAY_OFFSET, rawManufacturerData.length);
        if (bytes.length != 17) {
            return;
        } else {
            mwmMetaByte = (byte) (bytes[0] & 0xFF);
        }

        // With the top bit clear the block is plain and accepted only when its first byte is 0xAE;
        // it is re-copied on every call.
        boolean requiresDecryption = (mwmMetaByte & 0x80) == 0x80;
        if (!requiresDecryption) {
            if (bytes[ADVERTISEMENT_INDEX_LOCK_STATE] == (byte) 0xAE) {
                decryptedData = Arrays.copyOfRange(bytes, ADVERTISEMENT_INDEX_LOCK_STATE, bytes.length);
            }
        } else if (!wasDecrypted && advertisementKey != null) {
            try {
                // AES-CBC with a zero IV and no padding; the 16 bytes are exactly one block.
                final byte[] iv = new byte[16];
                final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                SecretKeySpec k = new SecretKeySpec(advertisementKey, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                c.init(Cipher.DECRYPT_MODE, k, ivSpec);
                decryptedData = c.doFinal(Arrays.copyOfRange(bytes, ADVERTISEMENT_INDEX_LOCK_STATE, bytes.length));
                MLog.d(localName, " was decrypted, magic ae-byte: ", Integer.toString(decryptedData[0], 16));
                // A wrong key yields unusable bytes, so a missing 0xAE marker discards the result
                // and leaves wasDecrypted false for another attempt.
                if (decryptedData[0] != (byte) 0xAE) {
                    decryptedData = null;
                    return;
                }
                wasDecrypted = true;
            } catch (final InvalidKeyException | IllegalBlockSizeException |
                    NoSuchAlgorithmException | BadPaddingException |
                    NoSuchPaddingException | InvalidAlgorithmParameterException e) {
                // Failures such as a key of the wrong length are only printed, leaving
                // decryptedData unchanged.
                e.printStackTrace();
            }
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localName);
        final int len = rawManufacturerData.length;
        dest.writeInt(len);
        dest.writeByteArray(rawManufacturerData);
        dest.writeString(deviceId);
    }

    public static final Parcelable.Creator<MWMBleScanData> CREATOR = new Parcelable.Creator<MWMBleScanData>() {
        public MWMBleScanData createFromParcel(Parcel in) {
            return new MWMBleScanData(in);
        }

        public MWMBleScanData[] newArray(int size) {
            return new MWMBleScanData[size];
        }
    };

    /**
     * Reads the fields in writeToParcel's order; the meta byte and decrypted data are rebuilt from
     * the raw bytes on first use, and encrypted data needs setDecryptionKey again.
     */
    public MWMBleScanData(Parcel parcel) {
        super(null, null);
        this.localName = parcel.readString();
        MLog.i("MWMBleScanData parcel init. local name: " + localName);
        final int len = parcel.readInt();
        this.rawManufacturerData = new byte[len];
        parcel.readByteArray(rawManufacturerData);
        this.deviceId = parcel.readString();
        MLog.d("localName: ", localName, ", len: ", len, ", rawManufacturerData: ", ByteUtils.byteArrayToHexString(rawManufacturerData));
    }
}
