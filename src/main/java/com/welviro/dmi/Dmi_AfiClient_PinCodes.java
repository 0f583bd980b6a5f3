/*
 * Encodes and decodes the TLV payloads for the device's pin code class, and exposes promise-based
 * calls through Dmi_jdeferred. The static helpers build request bytes: pin codes to write, pin ids
 * to read, and settings to read or write. They also parse replies: capacity information, pin code
 * lists and settings. Pin codes travel as one parent TLV per pin, tagged with the pin id and
 * holding parameter children tagged with the PIN_PARAM values.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public class Dmi_AfiClient_PinCodes extends Dmi_AfiClient {

    // Parameter ids inside a pin code TLV
    final static byte PIN_PARAM_NONE = 0x00;
    final static byte PIN_PARAM_DIGITS = 0x01;
    final static byte PIN_PARAM_IDENTIFIER = 0x02;
    final static byte PIN_PARAM_STATUS = 0x03;
    final static byte PIN_PARAM_RESTRICTION = 0x04;

    static byte AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS = 0x01;
    static byte AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS = 0x02;


    /**
     * These are the tags read back by getPinCodeSettings; each tag is also the ordinal of its
     * PinCodeSetting.
     */
    static byte[] settingsToGet = {
            AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS,
            AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS,
    };

    /**
     * Reads tag 1 as the maximum number of pin codes, tag 2 as digits per pin code and tag 3 as
     * the maximum number of identifiers. The first PinCodeInformation argument is fixed at 0.
     */
    static PinCodeInformation getPinCodeInformation(byte[] bytes){
        TLV tlvs = new TLV(bytes);
        int maxPinCodes = tlvs.getTLvFromTag(1).valueAsNumber();
        int digitsPerPincode = tlvs.getTLvFromTag(2).valueAsNumber();
        int maxIdentifiers = tlvs.getTLvFromTag(3).valueAsNumber();
        return new PinCodeInformation(0, maxPinCodes, digitsPerPincode, maxIdentifiers);
    }

    /**
     * Each pin becomes a parent TLV tagged with its id, whose children are status first and digits
     * second.
     */
    static byte[] getPinCodeBytes(List<PinCode> pinCodeList){
        List<TLV> childrenList = new ArrayList<>();
        for (PinCode pinCode : pinCodeList){
            DanaUtils.d("id: ", pinCode.getId(),", status: ", pinCode.getStatus(),", code: ", DanaUtils.byteArrayToHexString(pinCode.getPinCodeBytes()));
            TLV tlvStatus = new TLV(PIN_PARAM_STATUS, pinCode.getStatus());
            TLV tlvDigits = new TLV(PIN_PARAM_DIGITS, pinCode.getPinCodeBytes());
            childrenList.add(new TLV(pinCode.getId(), tlvStatus, tlvDigits));
        }
        return TLV.TlvToBytes(childrenList);
    }

    /**
     * Builds a read request of 8 bytes per id: the id, a length of 6, then the digits, identifier
     * and status parameter tags, each with length 0. For ids {0x05} the result is 05 06 01 00 02
     * 00 03 00; an empty array gives an empty request.
     */
    static byte[] getPinCodeIdBytesFromIds(byte[] ids) {
        byte[] bytes = new byte[ids.length * 8];
        int i = 0;
        for (byte id : ids) {
            bytes[i++] = id;
            bytes[i++] = 0x06;
            bytes[i++] = PIN_PARAM_DIGITS;
            bytes[i++] = 0x00;
            bytes[i++] = PIN_PARAM_IDENTIFIER;
            bytes[i++] = 0x00;
            bytes[i++] = PIN_PARAM_STATUS;
            bytes[i++] = 0x00;

        }
        return bytes;
    }

    static List<PinCode> getPinCodesFromBytes(byte[] bytes){
        List<PinCode> pinCodesList = new ArrayList<>();
        DanaUtils.i("getPinCodesFromBytes, data: ", DanaUtils.byteArrayToHexString(bytes));
        for (TLV tlv : new TLV(bytes)) {
            TLV tlvValue = tlv.valueAsTLV();
            TLV tlvStatus = tlvValue.getTLvFromTag(PIN_PARAM_STATUS);
            TLV tlvDigits = tlvValue.getTLvFromTag(PIN_PARAM_DIGITS);
            // A digits child of length 0 gives null digits rather than an empty array.
            byte[] pinDigits = tlvDigits.length == 0 ? null : tlvDigits.valueAsBytes();
            int pinStatus = tlvStatus.valueAsNumber();
            DanaUtils.d("tag: ",tlv.tag,", len: ",tlv.length,"\n", ", param Digits: ", DanaUtils.byteArrayToHexString(pinDigits), ", param status: ",pinStatus);
            pinCodesList.add(new PinCode(tlv.tag,pinStatus,pinDigits));
        }
        DanaUtils.d("return list, len: ", pinCodesList.size());
        return pinCodesList;
    }

    /**
     * Uses the same layout as the pin id request: each settings tag followed by a zero length,
     * giving 01 00 02 00.
     */
    static byte[] getSettingsBytesToGet(){
        return new byte[]{AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS, 0x00, AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS, 0x00};
    }

    static Map<PinCodeSettings.PinCodeSetting,Integer> getPinCodeSettings(byte[] bytes) {
        Map<PinCodeSettings.PinCodeSetting,Integer> map = new HashMap<>();
        TLV tlvs = new TLV(bytes);
        for (byte tagAsByte : settingsToGet){
            // Masking keeps the tag unsigned. The tag doubles as an index into
            // PinCodeSetting.values(), so tag 1 maps to the constant with ordinal 1. Tags absent
            // from the reply are left out of the map.
            int tagAsInt = tagAsByte & 0xff;
            TLV tlv = tlvs.getTLvFromTag(tagAsInt);
            if (tlv != null){
                map.put(PinCodeSettings.PinCodeSetting.values()[tagAsInt], tlv.valueAsNumber());
            }
        }
        return map;
    }

    public static byte[] getPinCodeSettingsBytes(Map<PinCodeSettings.PinCodeSetting, Integer> settings){
        List<TLV> childrenList = new ArrayList<>();
        for (PinCodeSettings.PinCodeSetting setting : settings.keySet()){
            // Works as the inverse of getPinCodeSettings: the ordinal becomes the tag, so
            // reordering PinCodeSetting would change the bytes sent.
            byte tag = (byte) setting.ordinal();
            int val = settings.get(setting);
            childrenList.add(new TLV(tag, val));
        }
        return TLV.TlvToBytes(childrenList);
    }

    public static Promise<PinCodeInformation,DmiException,Void> getInformation()
    {
        return Dmi_jdeferred.pinCodesGetInformation();
    }

    public static Promise<DmiStatus, DmiException, Void> setSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings){
        return Dmi_jdeferred.pinCodesSetSettings(settings);
    }

    public static Promise<PinCodeSettings,DmiException,Void> getSetting(){
        return Dmi_jdeferred.pinCodesGetSettings();
    }

    public static Promise<DmiStatus,DmiException, Void > setPinCodes( List<PinCode> pinCodes ){
        return Dmi_jdeferred.pinCodesSetPinCodes(pinCodes);
    }

    public static Promise<PinCodes,DmiException,Void> getPinCodes(byte[] pinCodeIds){
        return Dmi_jdeferred.pinCodesGetPinCodes(pinCodeIds);
    }
}
