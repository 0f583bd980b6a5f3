/*
 * Reads lock and device status from a manufacturer-data entry carrying the DMI payload version,
 * delegating parsing and decryption to the Dmi_ library types. getBroadcastContent parses the
 * entry once, skipping its type byte and two company identifier bytes, and caches the result in
 * mbc. getDecryptedBroadcastContent swaps that cache for decrypted content on first successful use
 * of the key from setDecryptionKey, so the key must be set before the status getters are called.
 * Each getter returns -1 or false when parsing, decryption or the needed decode yields null.
 * Parcelling writes parsed content, name, raw bytes and device model in the order the parcel
 * constructor reads them.
 */
package com.prirevel.blescans;

import com.prirevel.utils.MLog;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.dmi.Dmi_BroadcastContent;
import com.welviro.dmi.Dmi_BroadcastReceiver;
import com.welviro.dmi.Dmi_SerialNumber;
import com.prirevel.devices.models.DLDevice;
import com.prirevel.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DMIBleScanData extends DLBleScanData{
	/**
	 * Start of the payload within rawManufacturerData: index 0 is the type byte and 1 and 2 the
	 * company identifier, so the slice begins at the version byte.
	 */
	private static final int SUB_ARRAY_OFFSET = 3;

	/**
	 * Parsed broadcast, replaced by its decrypted form once decryption succeeds; null until first
	 * parsed or when parsing fails.
	 */
	private Dmi_BroadcastContent mbc;
	private DLDevice.DeviceModel deviceModel = DLDevice.DeviceModel.DMI_UNKNOWN_SUBTYPE;

	/**
	 * Set only after a successful decrypt, so a failed attempt is retried on the next getter call.
	 */
	private boolean decrypted = false;

	@Override
	@Deprecated
	public int getLockState() {
		int result;

		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent == null) || (decryptedBroadcastContent.decodeAsLockV3()==null)) {
			result = -1;
		}
		else{
			// 1 means locked and 0 unlocked.
			result = decryptedBroadcastContent.decodeAsLockV3().lockIsLocked() ? 1 : 0;
		}

		return result;
	}

	@Override
	@Deprecated
	public boolean isBrakeAndGoBack() {
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent==null) || (decryptedBroadcastContent.decodeAsLockV3()==null)) {
			return false;
		}

		return decryptedBroadcastContent.decodeAsLockV3().lockIsBrakeAndGoBackEnabled();
	}

	//TODO: set up a case to work with this value
	@Override
	@Deprecated
	public boolean isAutoLockEnabled() {
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent==null) || (decryptedBroadcastContent.decodeAsLockV3()==null)) {
			return false;
		}

		decryptedBroadcastContent.decodeAsLockV3().lockIsAutolockEnabled();
		return false;
	}

	protected DMIBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
		super(rawManufacturerData, device.getName());

		// Without an advertised name, the serial number parsed from the data is used as the name,
		// or an empty string if parsing fails.
		if (device.getName() == null) {
			this.localName = getDeviceId();
		}
	}



	public void setDeviceModel(DLDevice.DeviceModel model) {
		this.deviceModel = model;
	}

	public DLDevice.DeviceModel getDeviceModel() {
		return this.deviceModel;
	}

	@Override
	public int getBatteryLevel() {
		int result ;

		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent == null) || (decryptedBroadcastContent.decodeAsGeneric()==null)) {
			result = -1;
		}
		else{
			result = decryptedBroadcastContent.decodeAsGeneric().powerSourceLevel();
		}
		return result;
	}

	@Override
	public boolean isTimeReliable() {
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent==null) || (decryptedBroadcastContent.decodeAsGeneric()==null)) {
			return false;
		}
		return decryptedBroadcastContent.decodeAsGeneric().utcIsReliable();
	}

	@Override
	public boolean isBlock2Blocked() {
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if ((decryptedBroadcastContent==null) || (decryptedBroadcastContent.decodeAsLockV3()==null)) {
			return false;
		}
		return decryptedBroadcastContent.decodeAsLockV3().lockIsBlockedToBlockedEnabled();
	}

	@Override
	@Deprecated
	public boolean getValidCalibration() {
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if (decryptedBroadcastContent==null || decryptedBroadcastContent.decodeAsLockV3()==null) {
			return false;
		}
		// Either auto or point calibration counts as valid.
		return decryptedBroadcastContent.decodeAsLockV3().lockIsAutoCalibrated() || decryptedBroadcastContent.decodeAsLockV3().lockIsPointCalibrated();
	}

	@Override
	public String getDeviceId() {
		final Dmi_BroadcastContent broadcastContent = getBroadcastContent();
		// Colon-separated serial number, or an empty string when the data cannot be parsed.
		return broadcastContent!=null ? broadcastContent.getSerialNumber().colonSeparatedString() : "";
	}

	private Dmi_BroadcastContent getBroadcastContent() {
		// Parsing is retried on each call while it keeps returning null.
		if (this.mbc == null) {
			this.mbc = Dmi_BroadcastReceiver.createFromAdvertisement(Arrays.copyOfRange(rawManufacturerData, SUB_ARRAY_OFFSET, rawManufacturerData.length));
		}
		return this.mbc;
	}

	private Dmi_BroadcastContent getDecryptedBroadcastContent() {
		// Plain broadcasts pass through unchanged; encrypted ones are decrypted once and the
		// result overwrites mbc, so later calls to getBroadcastContent also see decrypted content.
		if (!decrypted && getBroadcastContent() != null && getBroadcastContent().isEncrypted()) {
			try {
				mbc = getBroadcastContent().decryptWithKey(advertisementKey);
				decrypted = true;
			} catch (IllegalArgumentException | InvalidKeyException | IllegalBlockSizeException |
					NoSuchAlgorithmException | BadPaddingException |
					NoSuchPaddingException | InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				// The stack trace is printed and null returned, which the getters turn into -1 or
				// false.
				return null;
			}
		}
		return mbc;
	}

	public Dmi_SerialNumber getDmiSerialNumber(){
		return getBroadcastContent().getSerialNumber();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Dmi_BroadcastContent bc = getBroadcastContent();
		dest.writeParcelable(bc, flags);
		dest.writeString(localName);
		// Length goes first so the parcel constructor can size the array before readByteArray
		// fills it.
		dest.writeInt(rawManufacturerData.length);
		dest.writeByteArray(rawManufacturerData);
		dest.writeSerializable(deviceModel);
		MLog.d("writeToParcel(Parcel parcel, int i), mbc: ", bc, ", localName: ", localName, ", len: ", rawManufacturerData.length, ", rawManufacturerData: ", ByteUtils.byteArrayToHexString(rawManufacturerData));
	}

	public static final Parcelable.Creator<DMIBleScanData> CREATOR = new Parcelable.Creator<DMIBleScanData>() {


		@Override
		public DMIBleScanData createFromParcel(Parcel in) {
			return new DMIBleScanData(in);
		}

		@Override
		public DMIBleScanData[] newArray(int size) {
			return new DMIBleScanData[size];
		}
	};

	/**
	 * Rebuilds the object from the fields written by writeToParcel, in the same order; the
	 * decryption key and decrypted flag are not parcelled, so content that was still encrypted is
	 * decrypted again with whatever key is set afterwards.
	 */
	public DMIBleScanData(Parcel parcel) {
		super(null, null);
		this.mbc = parcel.readParcelable(Dmi_BroadcastContent.class.getClassLoader());
		this.localName = parcel.readString();
		final int len = parcel.readInt();
		this.rawManufacturerData = new byte[len];
		parcel.readByteArray(rawManufacturerData);
		this.deviceModel = (DLDevice.DeviceModel) parcel.readSerializable();
		MLog.d("DMIBleScanData(Parcel p), mbc: ", mbc, ", localName: ", localName, ", len: ", len, ", rawManufacturerData: ", ByteUtils.byteArrayToHexString(rawManufacturerData));
	}


	/**
	 * Returns the lock-specific view of the decrypted content, or null when decryption fails or
	 * decodeAsLockV3 gives null.
	 */
	public Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3 getAsLockV3BleScanData() {
		final Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3 result;
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if (decryptedBroadcastContent != null){
			result = decryptedBroadcastContent.decodeAsLockV3();
		}
		else{
			result = null;
		}

		return result;
	}

	/**
	 * Same as the lock view, for the universal module decode.
	 */
	public Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3 getAsUniversalModuleV3BleScanData() {
		final Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3 result;
		final Dmi_BroadcastContent decryptedBroadcastContent = getDecryptedBroadcastContent();
		if (decryptedBroadcastContent != null){
			result = decryptedBroadcastContent.decodeAsUMV3();
		}
		else{
			result = null;
		}

		return result;
	}

}
