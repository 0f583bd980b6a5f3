package com.welviro.dmi;

import android.os.Parcel;
import android.os.Parcelable;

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

/**
 * The manufacturer data a DMI device advertises, from the payload version byte on (the bytes
 * after the company id C8 01). 24 bytes:
 *
 *   [0]      payload version, 0x02
 *   [1]      header: bit 7 set = the status block is encrypted; bits 0-6 = product, the
 *            DLDevice.DeviceModel ordinal (3 lock V3, 4 bridge, 5 universal module V3, 6 Danapad)
 *   [2..7]   serial number, 6 bytes (always plain, it names the device)
 *   [8..23]  status block, 16 bytes; when encrypted: AES/CBC/NoPadding, IV all zero, key = the
 *            16-byte advertising key of the device
 *
 * Status block, plain:
 *   [0]      power source level, percent
 *   [1]      bit 0: the device's UTC time is reliable
 *   [2]      product state. Lock V3: bit 0 locked, bit 1 brake-and-go-back, bit 2 auto-lock,
 *            bit 3 blocked-to-blocked, bit 4 auto-calibrated, bit 5 point-calibrated
 *   [3..9]   zero
 *   [10..15] the serial number again; a decrypted block that does not carry it was decrypted
 *            with the wrong key
 */
public class Dmi_BroadcastContent implements Parcelable {

    static final int LENGTH = 24;
    static final int PAYLOAD_VERSION = 0x02;

    private static final int HEADER = 1;
    private static final int SERIAL = 2;
    private static final int BLOCK = 8;
    private static final int BLOCK_LENGTH = 16;
    private static final int BLOCK_SERIAL = 10;
    private static final int ENCRYPTED_FLAG = 0x80;

    private static final int PRODUCT_LOCK_V3 = 3;
    private static final int PRODUCT_UM_V3 = 5;

    private final byte[] content;

    Dmi_BroadcastContent(byte[] content) {
        this.content = content;
    }

    public boolean isEncrypted() {
        return (content[HEADER] & ENCRYPTED_FLAG) != 0;
    }

    public Dmi_SerialNumber getSerialNumber() {
        return new Dmi_SerialNumber(Arrays.copyOfRange(content, SERIAL, SERIAL + Dmi_SerialNumber.LENGTH));
    }

    private int product() {
        return content[HEADER] & ~ENCRYPTED_FLAG & 0xFF;
    }

    private int blockByte(int index) {
        return content[BLOCK + index] & 0xFF;
    }

    /**
     * Returns a copy whose status block is plain. Throws IllegalArgumentException for a key that
     * is not an AES key or that does not decrypt the block to this device's serial.
     */
    public Dmi_BroadcastContent decryptWithKey(byte[] key) throws InvalidKeyException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] block = cipher.doFinal(content, BLOCK, BLOCK_LENGTH);

        byte[] serial = Arrays.copyOfRange(content, SERIAL, SERIAL + Dmi_SerialNumber.LENGTH);
        if (!Arrays.equals(serial, Arrays.copyOfRange(block, BLOCK_SERIAL, BLOCK_SERIAL + Dmi_SerialNumber.LENGTH))) {
            throw new IllegalArgumentException("advertisement does not decrypt with this key");
        }

        byte[] plain = content.clone();
        plain[HEADER] = (byte) (plain[HEADER] & ~ENCRYPTED_FLAG);
        System.arraycopy(block, 0, plain, BLOCK, BLOCK_LENGTH);
        return new Dmi_BroadcastContent(plain);
    }

    /** Null while the block is encrypted. */
    public Dmi_BroadcastContent_Generic decodeAsGeneric() {
        return isEncrypted() ? null : new Dmi_BroadcastContent_Generic(blockByte(0), blockByte(1));
    }

    /** Null while the block is encrypted or when the device is not a lock V3. */
    public Dmi_BroadcastContent_LockV3 decodeAsLockV3() {
        return isEncrypted() || product() != PRODUCT_LOCK_V3 ? null : new Dmi_BroadcastContent_LockV3(blockByte(2));
    }

    /** Null while the block is encrypted or when the device is not a universal module V3. */
    public Dmi_BroadcastContent_UniversalModuleV3 decodeAsUMV3() {
        return isEncrypted() || product() != PRODUCT_UM_V3 ? null : new Dmi_BroadcastContent_UniversalModuleV3();
    }

    public static class Dmi_BroadcastContent_Generic {
        private final int powerSourceLevel;
        private final int flags;

        Dmi_BroadcastContent_Generic(int powerSourceLevel, int flags) {
            this.powerSourceLevel = powerSourceLevel;
            this.flags = flags;
        }

        public int powerSourceLevel() {
            return powerSourceLevel;
        }

        public boolean utcIsReliable() {
            return (flags & 0x01) != 0;
        }
    }

    public static class Dmi_BroadcastContent_LockV3 {
        private final int state;

        Dmi_BroadcastContent_LockV3(int state) {
            this.state = state;
        }

        public boolean lockIsLocked() {
            return (state & 0x01) != 0;
        }

        public boolean lockIsBrakeAndGoBackEnabled() {
            return (state & 0x02) != 0;
        }

        public boolean lockIsAutolockEnabled() {
            return (state & 0x04) != 0;
        }

        public boolean lockIsBlockedToBlockedEnabled() {
            return (state & 0x08) != 0;
        }

        public boolean lockIsAutoCalibrated() {
            return (state & 0x10) != 0;
        }

        public boolean lockIsPointCalibrated() {
            return (state & 0x20) != 0;
        }
    }

    /** Marks an advertisement of a universal module V3; its state byte is not read yet. */
    public static class Dmi_BroadcastContent_UniversalModuleV3 {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(content);
    }

    public static final Parcelable.Creator<Dmi_BroadcastContent> CREATOR = new Parcelable.Creator<Dmi_BroadcastContent>() {
        @Override
        public Dmi_BroadcastContent createFromParcel(Parcel in) {
            return new Dmi_BroadcastContent(in.createByteArray());
        }

        @Override
        public Dmi_BroadcastContent[] newArray(int size) {
            return new Dmi_BroadcastContent[size];
        }
    };
}
