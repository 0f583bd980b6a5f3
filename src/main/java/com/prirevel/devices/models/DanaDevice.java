/*
 * Sets the base for devices whose operations finish through a Continuation that receives a single
 * Status. The Status enum converts DMI, HTTP and MWM error codes into that Status. Subclasses must
 * implement deleteMe. SettingsContinuation adapts a plain status callback to one that also carries
 * a settings map.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;

import com.welviro.dmi.Dmi_AfiClient;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;

import java.util.HashMap;
import java.util.Map;

public abstract class DanaDevice extends DLDevice {

    public interface Continuation {

        public void run(Status status);
    }

    /**
     * Subclasses override the two-argument run to receive settings; the one-argument run forwards
     * an empty map, so a caller holding only a status still reaches that override.
     */
    public abstract static class SettingsContinuation implements DanaDevice.Continuation {
        @Override
        public void run(Status status) {
            // A fresh empty map on each call, so the override never receives null when no settings
            // were read.
            run(status,new HashMap<LockSetting, Integer>());
            MLog.e("status: ", status, ", from who: ", MLog.whoCalledMe());
        }

        public void run(Status status, Map<LockSetting, Integer> settings) {

        }
    }


    DanaDevice(DLKey key) {
        super(key);
    }

    /**
     * Deletes the device from app but also tries to delete the device from server
     * and MUST disconnect device if connected
     *
     * @param continuation a continuation with the status if operation succeeded
     */
    public abstract void deleteMe(Context ctx, DanaDevice.Continuation continuation);

    /**
     * This enum indicates the status for the operation
     */
    public enum Status {
        OKAY,
        Error,
        PermissionError,
        UserServerError,
        TransportError,
        AlreadyExists,
        TimeOutError,
        LoginKeyHandshakeError,
        DmiSignatureSecurityError,
        Busy, LostConnection, AlreadyConnected, AppBusy;

        /**
         * Zero maps to OKAY without querying the AFI client. Any other value reads
         * Dmi_AfiClient.lastAfiError() at the moment of the call, so the result depends on
         * whatever AFI error was recorded last.
         */
        static Status getStatusFromDmiIntStatus(int dmiStatus) {
            if (dmiStatus == 0) {
                return OKAY;
            } else {
                return getStatusFromDmiIntStatus(dmiStatus, Dmi_AfiClient.lastAfiError());
            }
        }

        static Status getStatusFromDmiIntStatus(int dmiStatus, int afiStatus) {
            if (dmiStatus == 0) {
                return OKAY;
            } else {
                MLog.e(" dmi: ", dmiStatus, ", afi: ", afiStatus);
                // Only dmiStatus 18 consults afiStatus. For example, 18 with afi 108 gives
                // DmiSignatureSecurityError, 18 with afi 7 gives OKAY, and 18 with afi 64 gives
                // PermissionError. 18 with any unlisted afi gives Error.
                if (dmiStatus == 18) {
                    if (afiStatus == 108) {
                        return DmiSignatureSecurityError;
                    } else if (afiStatus == 5) {
                        return AppBusy;
                    } else if (afiStatus == 7) {
                        return OKAY;
                    }
                    if (
                            afiStatus == 65 ||
                            afiStatus == 64 ||
                            afiStatus == 105 ||
                            afiStatus == 94 ||
                            afiStatus == 95 ) {
                        return PermissionError;
                    } else {
                        return Error;
                    }
                } else if (dmiStatus == 4) {
                    return Busy;
                } else if (dmiStatus == 11) {
                    return LostConnection;
                } else if (dmiStatus == 19) {
                    return AlreadyConnected;
                } else if (dmiStatus == 15) {
                    return LostConnection;
                }
                return Error;
            }
        }

        public static Status statusFromHttpResultCode(int resultCode) {
            // Checks run in order. 200 to 299 is OKAY, then 409 and 403 get their own values.
            // Anything else below 400 (1xx, 3xx, zero or negative) is UserServerError, and the
            // rest, such as 404 or 500, is TransportError.
            if (resultCode < 300 && resultCode > 199) return OKAY;     // Success code(s) from server
            if (resultCode == 409) return AlreadyExists;               // Conflict => Entry already exists!
            if (resultCode == 403) return PermissionError;             // Forbidden => missing access rights
            if (resultCode < 400 ) return UserServerError;
            return TransportError;
        }

        public static Status statusFromMWMError(int errorCode) {

            // Any code below 100, negative ones included, counts as success; 100, 103 and anything
            // from 111 up fall through to Error.
            if (errorCode < 100) return OKAY;
            if (errorCode == 101) return TransportError;
            if (errorCode == 106) return TransportError;
            if (errorCode == 109) return TransportError;
            if (errorCode == 110) return TransportError;
            if (errorCode == 102) return TimeOutError;

            if (errorCode == 104 ||
                    errorCode == 107 ||
                    errorCode == 108) return LoginKeyHandshakeError;

            if (errorCode == 105) return PermissionError;
            return Error;
        }

    }



}
