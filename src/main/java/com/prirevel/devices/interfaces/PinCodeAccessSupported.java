/*
 * Asynchronous reads of PIN code information, settings and codes, and writes of settings and
 * codes; each call returns a jdeferred Promise that is rejected with a DmiException on failure.
 */
package com.prirevel.devices.interfaces;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodes;

import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public interface PinCodeAccessSupported {
    Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation();
    Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings();
    Promise<PinCodes, DmiException, Void> getPinCodes();
    /**
     * Each PinCodeSetting key maps to its integer value, and the Promise resolves with a
     * DmiStatus.
     */
    Promise<DmiStatus, DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings);
    Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes);
}
