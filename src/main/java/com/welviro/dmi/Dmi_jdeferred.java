/*
 * Each method wraps one device call. It creates a result object holding a fresh DeferredObject,
 * passes that object to the call as its continuation and returns the promise at once, before any
 * reply. StatusResult serves calls that report only a status and ArrayResult serves calls that
 * reply with bytes, its anonymous subclasses choosing the parser. The lock settings read builds
 * its own deferred for a map continuation. Most methods ignore the int the call returns, but the
 * paired device get and set and the bridge access point read check it and, when it is non-zero,
 * hand it to the continuation themselves.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodes;
import com.welviro.dmi.models.WifiScan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Promise forms of the Dmi calls. Each call's continuation settles its promise once: a status
 * for which DmiException.getExceptionFromDmiStatusInteger gives no exception (0, and status 18
 * with a tolerated AFI error) resolves it, any other status rejects it with that exception.
 */
class Dmi_jdeferred {

    /** Settles a promise of a DmiStatus. */
    private static class StatusResult implements Dmi.BasicContinuation {
        /**
         * One deferred per object, so a StatusResult serves a single call and a new one is made
         * for every method invocation.
         */
        final DeferredObject<DmiStatus, DmiException, Void> deferred = new DeferredObject<DmiStatus, DmiException, Void>();

        @Override
        public void run(int status) {
            // A tolerated status 18 also resolves here, and the DmiStatus keeps the 18 so the
            // caller can still read lastAfiError.
            DmiException exception = DmiException.getExceptionFromDmiStatusInteger(status);
            if (exception == null) {
                deferred.resolve(new DmiStatus(status));
            } else {
                deferred.reject(exception);
            }
        }
    }

    /** Settles a promise of the model parsed from a call's reply bytes. */
    private abstract static class ArrayResult<T> implements Dmi.BasicArrayContinuation {
        /**
         * Like StatusResult, each instance backs exactly one call's promise.
         */
        final DeferredObject<T, DmiException, Void> deferred = new DeferredObject<T, DmiException, Void>();

        @Override
        public void run(int status, byte[] bytes) {
            DmiException exception = DmiException.getExceptionFromDmiStatusInteger(status);
            if (exception == null) {
                // parse runs only when the status gives no exception, so a parser never sees the
                // bytes of a rejected call.
                deferred.resolve(parse(status, bytes));
            } else {
                deferred.reject(exception);
            }
        }

        /**
         * Subclasses turn the reply bytes into the promised model; the status is passed so the
         * model can carry it.
         */
        abstract T parse(int status, byte[] bytes);
    }

    /* ------------------------------------------------ session ------------------------------------------------ */

    static Promise<DmiStatus, DmiException, Void> connectJd(Dmi_SerialNumber serialNumber) {
        StatusResult result = new StatusResult();
        // The int Dmi returns is not read, so this promise settles only when Dmi runs the
        // continuation.
        Dmi.getInstance().connect(serialNumber, result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> disconnectJd() {
        StatusResult result = new StatusResult();
        Dmi.getInstance().disconnect(result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> loginJd(byte[] loginToken) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().afiLogin(loginToken, result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> setUtcTimeJd(int epochSeconds) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().setUtcTime(epochSeconds, result);
        return result.deferred.promise();
    }

    /* ------------------------------------------------ authority ------------------------------------------------ */

    static Promise<DmiDisenrollmentToken, DmiException, Void> disenrollJd() {
        ArrayResult<DmiDisenrollmentToken> result = new ArrayResult<DmiDisenrollmentToken>() {
            @Override
            DmiDisenrollmentToken parse(int status, byte[] bytes) {
                // The token model takes the raw reply bytes as they come, with no decoding here.
                return new DmiDisenrollmentToken(status, bytes);
            }
        };
        Dmi.getInstance().disenroll(result);
        return result.deferred.promise();
    }

    /** Calls the native directly, so an immediate failure is reported here like Dmi's wrappers do. */
    static Promise<DevicePairing, DmiException, Void> getPairedDeviceJd() {
        ArrayResult<DevicePairing> result = new ArrayResult<DevicePairing>() {
            @Override
            DevicePairing parse(int status, byte[] bytes) {
                // The pairing decoder reads a tag missing from the reply as 0, and a missing
                // serial as all zero.
                return Dmi_AfiClient_Authority.getPairingFromBytes(status, bytes);
            }
        };
        // The get request is an empty byte array; the device answers with one pairing record.
        final int status = Dmi.getInstance().AfiClient_AuthorityGetPairedDevices(new byte[0], result);
        // Status 0 means the reply will come later through the continuation; any other value is
        // pushed through the same continuation with an empty reply, so it settles the promise by
        // the same rule as a late reply.
        if (status != 0) {
            result.run(status, new byte[0]);
        }
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> setPairedDeviceJd(DevicePairing pairing) {
        // The record is encoded here, before the call, so any exception from the encoder comes out
        // of this method instead of rejecting the promise.
        byte[] pairingBytes = Dmi_AfiClient_Authority.getPairingBytes(pairing);
        DanaUtils.d("setPairedDevice, bytes: ", DanaUtils.byteArrayToHexString(pairingBytes));
        StatusResult result = new StatusResult();
        final int status = Dmi.getInstance().AfiClient_AuthoritySetPairedDevices(pairingBytes, result);
        // As for the get, a non-zero immediate status is settled through the same continuation.
        if (status != 0) {
            result.run(status);
        }
        return result.deferred.promise();
    }

    /* ------------------------------------------------ lock ------------------------------------------------ */

    static Promise<DmiStatus, DmiException, Void> setCalibrationPointJd(int point) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().setCalibrationPoint(point, result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> initiateAutoCalibrationJd() {
        StatusResult result = new StatusResult();
        Dmi.getInstance().initiateAutoCalibration(result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> unLockJd() {
        StatusResult result = new StatusResult();
        Dmi.getInstance().unLock(result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> lockJd() {
        StatusResult result = new StatusResult();
        Dmi.getInstance().lock(result);
        return result.deferred.promise();
    }

    static Promise<DmiLockGetMechanismSettings, DmiException, Void> getLockSettingsJd(Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> settings) {
        // The settings read answers with a map rather than bytes, so neither result class fits and
        // the same resolve-or-reject rule is written out here.
        final DeferredObject<DmiLockGetMechanismSettings, DmiException, Void> deferred = new DeferredObject<DmiLockGetMechanismSettings, DmiException, Void>();
        // This goes through Dmi_AfiClient_Lock.getSettings, not straight to Dmi, and its int
        // result is not read.
        Dmi_AfiClient_Lock.getSettings(settings, new Dmi.BasicSettingsEnumMapContinuation() {
            @Override
            public void run(int status, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settingsMap) {
                DmiException exception = DmiException.getExceptionFromDmiStatusInteger(status);
                if (exception == null) {
                    // The model keeps the map handed to the continuation, one value per setting
                    // the device returned.
                    deferred.resolve(new DmiLockGetMechanismSettings(status, settingsMap));
                } else {
                    deferred.reject(exception);
                }
            }
        });
        return deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> setLockSettingsjd(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().setLockSettings(settings, result);
        return result.deferred.promise();
    }

    /* ------------------------------------------------ universal module ------------------------------------------------ */

    static Promise<DmiStatus, DmiException, Void> outputsSetSettingJd(List<Dmi_AfiClient_UMV3.UniversalOutputSetting> settings) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().outputsSetSetting(settings, result);
        return result.deferred.promise();
    }

    static Promise<DmiOutputGetSettings, DmiException, Void> outputsGetSettingsJd(List<Dmi_AfiClient_UMV3.OutputID> ids) {
        ArrayResult<DmiOutputGetSettings> result = new ArrayResult<DmiOutputGetSettings>() {
            @Override
            DmiOutputGetSettings parse(int status, byte[] bytes) {
                // The reply bytes are decoded by UniversalOutputSetting.parseOutputSettings into
                // the settings list.
                return new DmiOutputGetSettings(status, Dmi_AfiClient_UMV3.UniversalOutputSetting.parseOutputSettings(bytes));
            }
        };
        Dmi.getInstance().outputsGetSettings(ids, result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> outputsOperateJd(Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> operations) {
        StatusResult result = new StatusResult();
        Dmi.getInstance().outputsOperate(operations, result);
        return result.deferred.promise();
    }

    static Promise<DmiOutputGetStates, DmiException, Void> outputsGetStatesJd(List<Dmi_AfiClient_UMV3.OutputID> ids) {
        ArrayResult<DmiOutputGetStates> result = new ArrayResult<DmiOutputGetStates>() {
            @Override
            DmiOutputGetStates parse(int status, byte[] bytes) {
                // Output states and input states share IOValue but use separate parsers.
                return new DmiOutputGetStates(status, Dmi_AfiClient_UMV3.IOValue.parseOutputStates(bytes));
            }
        };
        Dmi.getInstance().outputsGetStates(ids, result);
        return result.deferred.promise();
    }

    static Promise<DmiInputGetStates, DmiException, Void> inputsGetStatesJd(List<Dmi_AfiClient_UMV3.InputID> ids) {
        ArrayResult<DmiInputGetStates> result = new ArrayResult<DmiInputGetStates>() {
            @Override
            DmiInputGetStates parse(int status, byte[] bytes) {
                // Decoded by IOValue.parseInputStates, the input counterpart of the output parser.
                return new DmiInputGetStates(status, Dmi_AfiClient_UMV3.IOValue.parseInputStates(bytes));
            }
        };
        Dmi.getInstance().inputsGetStates(ids, result);
        return result.deferred.promise();
    }

    /* ------------------------------------------------ bridge ------------------------------------------------ */

    /** Calls the native directly, so an immediate failure is reported here like Dmi's wrappers do. */
    static Promise<WifiScan, DmiException, Void> bridgeGetConnectWifiJd() {
        ArrayResult<WifiScan> result = new ArrayResult<WifiScan>() {
            @Override
            WifiScan parse(int status, byte[] bytes) {
                // This read and the scan both decode their reply with
                // AccessPoint.parseAccessPointsFromTLV, so both resolve to a WifiScan.
                return new WifiScan(status, Dmi_AfiClient_Bridge.AccessPoint.parseAccessPointsFromTLV(bytes));
            }
        };
        // This call takes no request bytes; a non-zero immediate status is handled as in the
        // pairing calls.
        final int status = Dmi.getInstance().AfiClient_BridgeWifiGetAccessPoint(result);
        if (status != 0) {
            result.run(status, new byte[0]);
        }
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> bridgeWifiConnectJd(String ssid, String passphrase) {
        StatusResult result = new StatusResult();
        // The SSID and passphrase go to Dmi as strings; any encoding happens there.
        Dmi.getInstance().bridgeWifiConnect(ssid, passphrase, result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> bridgeWifiDisconnectJd() {
        StatusResult result = new StatusResult();
        Dmi.getInstance().bridgeWifiDisconnect(result);
        return result.deferred.promise();
    }

    static Promise<WifiScan, DmiException, Void> bridgeWifiScanJd() {
        ArrayResult<WifiScan> result = new ArrayResult<WifiScan>() {
            @Override
            WifiScan parse(int status, byte[] bytes) {
                // Same decoder as the access point read above.
                return new WifiScan(status, Dmi_AfiClient_Bridge.AccessPoint.parseAccessPointsFromTLV(bytes));
            }
        };
        Dmi.getInstance().bridgeWifiScan(result);
        return result.deferred.promise();
    }

    /* ------------------------------------------------ pin codes ------------------------------------------------ */

    static Promise<PinCodeInformation, DmiException, Void> pinCodesGetInformation() {
        ArrayResult<PinCodeInformation> result = new ArrayResult<PinCodeInformation>() {
            @Override
            PinCodeInformation parse(int status, byte[] bytes) {
                // Unlike the other parsers, this one is given only the bytes;
                // getPinCodeInformation builds the model without the status.
                return Dmi_AfiClient_PinCodes.getPinCodeInformation(bytes);
            }
        };
        Dmi.getInstance().pinCodesGetInformation(result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> pinCodesSetSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings) {
        StatusResult result = new StatusResult();
        // The settings map is encoded into bytes before the call, so encoder exceptions leave this
        // method directly.
        Dmi.getInstance().pinCodesSetSettings(Dmi_AfiClient_PinCodes.getPinCodeSettingsBytes(settings), result);
        return result.deferred.promise();
    }

    static Promise<PinCodeSettings, DmiException, Void> pinCodesGetSettings() {
        ArrayResult<PinCodeSettings> result = new ArrayResult<PinCodeSettings>() {
            @Override
            PinCodeSettings parse(int status, byte[] bytes) {
                return new PinCodeSettings(status, Dmi_AfiClient_PinCodes.getPinCodeSettings(bytes));
            }
        };
        // The request lists the settings to fetch, built by getSettingsBytesToGet; the reply is
        // decoded into a map for PinCodeSettings.
        Dmi.getInstance().pinCodesGetSettings(Dmi_AfiClient_PinCodes.getSettingsBytesToGet(), result);
        return result.deferred.promise();
    }

    static Promise<DmiStatus, DmiException, Void> pinCodesSetPinCodes(List<PinCode> pinCodes) {
        StatusResult result = new StatusResult();
        // The pin code list is encoded into one byte array before it is sent.
        Dmi.getInstance().pinCodesSetPinCodes(Dmi_AfiClient_PinCodes.getPinCodeBytes(pinCodes), result);
        return result.deferred.promise();
    }

    static Promise<PinCodes, DmiException, Void> pinCodesGetPinCodes(byte[] pinCodeIds) {
        ArrayResult<PinCodes> result = new ArrayResult<PinCodes>() {
            @Override
            PinCodes parse(int status, byte[] bytes) {
                return new PinCodes(status, Dmi_AfiClient_PinCodes.getPinCodesFromBytes(bytes));
            }
        };
        // The caller's id array is not sent as it is: getPinCodeIdBytesFromIds builds the request
        // bytes from it first.
        Dmi.getInstance().pinCodesGetPinCodes(Dmi_AfiClient_PinCodes.getPinCodeIdBytesFromIds(pinCodeIds), result);
        return result.deferred.promise();
    }
}
