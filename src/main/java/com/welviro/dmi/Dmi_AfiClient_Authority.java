package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;

/**
 * Login, enrolment and pairing, plus the encoder and decoder of a pairing record.
 *
 * A pairing record is three TLVs: tag 1 the role (1 byte), tag 2 the serial number of the
 * paired device (6 bytes), tag 3 its product type (1 byte, a DLDevice.DeviceModel ordinal).
 * Setting writes one record, an all-zero serial clears the pairing. Getting sends an empty
 * request and reads one record back; a tag left out reads as 0 (the serial as all zero).
 */
public class Dmi_AfiClient_Authority extends Dmi_AfiClient {

    static final int PAIRING_TAG_ROLE = 0x01;
    static final int PAIRING_TAG_SERIAL = 0x02;
    static final int PAIRING_TAG_PRODUCT_TYPE = 0x03;

    public static int login(byte[] loginToken, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().afiLogin(loginToken, continuation);
    }

    public static Promise<DmiStatus, DmiException, Void> login(byte[] loginToken) {
        return Dmi_jdeferred.loginJd(loginToken);
    }

    /** The continuation gets the device's reply to the enrollment token. */
    public static int enroll(byte[] enrollmentToken, Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().enroll(enrollmentToken, continuation);
    }

    public static int enrollConfirm(byte[] enrollmentConfirmationToken, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().enrollConfirm(enrollmentConfirmationToken, continuation);
    }

    public static int disenroll(Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().disenroll(continuation);
    }

    public static Promise<DmiDisenrollmentToken, DmiException, Void> disenroll() {
        return Dmi_jdeferred.disenrollJd();
    }

    public static Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return Dmi_jdeferred.getPairedDeviceJd();
    }

    public static Promise<DmiStatus, DmiException, Void> setPairedDevice(DevicePairing pairing) {
        return Dmi_jdeferred.setPairedDeviceJd(pairing);
    }

    static byte[] getPairingBytes(DevicePairing pairing) {
        List<TLV> tlvs = new ArrayList<>();
        tlvs.add(new TLV(PAIRING_TAG_ROLE, pairing.getRole()));
        tlvs.add(new TLV(PAIRING_TAG_SERIAL, pairing.getSerialId().bytes));
        tlvs.add(new TLV(PAIRING_TAG_PRODUCT_TYPE, pairing.getProduct_type()));
        return TLV.TlvToBytes(tlvs);
    }

    static DevicePairing getPairingFromBytes(int status, byte[] bytes) {
        TLV tlvs = new TLV(bytes);
        TLV role = tlvs.getTLvFromTag(PAIRING_TAG_ROLE);
        TLV serial = tlvs.getTLvFromTag(PAIRING_TAG_SERIAL);
        TLV productType = tlvs.getTLvFromTag(PAIRING_TAG_PRODUCT_TYPE);
        return new DevicePairing(status,
                role != null ? role.valueAsNumber() : 0,
                new Dmi_SerialNumber(serial != null ? serial.valueAsBytes() : new byte[Dmi_SerialNumber.LENGTH]),
                productType != null ? productType.valueAsNumber() : 0);
    }
}
