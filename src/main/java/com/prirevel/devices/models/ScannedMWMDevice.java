/*
 * Handles a scanned lock over the MWM protocol. Identify connects, identifies and reports OKAY,
 * with no disconnect step. Enrollment refuses a lock whose scan data shows a SLEK already set.
 * Otherwise it connects and calls addLock, which returns a new Base64 SLEK and intro info, then
 * registers the lock on the server with includeLock. Both callers of enrollment end up in the same
 * flow, because the no-disconnect variant just delegates.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;

import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.EnrollableDevice;
import com.prirevel.ekey.ServerResultHandler;
import com.prirevel.ekey.ServerV2Async;
import com.prirevel.protocols.mwm.MWM;

/**
 * Package-private model for MWM scan results; scanData is cast to MWMBleScanData to read the SLEK
 * flag.
 */
class ScannedMWMDevice extends DLDevice implements EnrollableDevice {

    ScannedMWMDevice(MWMBleScanData bleScanData) {
        super(bleScanData);
    }

    /**
     * Unlike the DMI variant, connect is given no device identifier here. A failure in either step
     * reports the status of the MWMStackRuntimeException.
     */
    @Override
    public void identify(final DanaDevice.Continuation mCallback) {
        this.mCallback = mCallback;

        MWM.connect(new MWM.MWMResultContinuation() {
            @Override
            public void callback(MWM.MWMResult aMWMResult) {
                try {
                    // checkMWMStatus throws MWMStackRuntimeException on a bad result, which skips
                    // identify and reaches the outer catch.
                    MWM.checkMWMStatus(aMWMResult, "callback from DanaDevice.connect");
                    MWM.identify(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult aMWMResult) {
                            try {
                                MWM.checkMWMStatus(aMWMResult, "callback from DanaDevice.identify");
                                broadcastEvent(LockEvent.IdentifiedDevice, getDeviceId());
                                // OKAY follows identify directly; the link is not closed
                                // afterwards.
                                applyCallBack(DanaDevice.Status.OKAY);

                            } catch (MWM.MWMStackRuntimeException mce) {
                                applyCallBack(mce.getStatus());
                            }
                        }
                    });

                } catch (MWM.MWMStackRuntimeException mce) {
                    applyCallBack(mce.getStatus());
                }
            }
        });
    }

    @Override
    public void enrollDevice(final Context context, final String alias, final DanaDevice.Continuation mCallback) {
        this.mCallback = mCallback;

        // The decision uses only the scan data, so a lock with a SLEK is refused without any
        // connection.
        if (((MWMBleScanData)scanData).slekIsSet()) {
            // a lock that already has a SLEK set is refused with a permission error
            MLog.d("slekIsSet");
            applyCallBack(DanaDevice.Status.PermissionError);
        } else {
            MLog.d("slekIs NOT Set, attempting connect");
            MWM.connect(new MWM.MWMResultContinuation() {
                @Override
                public void callback(MWM.MWMResult result) {
                    try {
                        MWM.checkMWMStatus(result, "callback from mwm.connect");

                        MWM.addLock(new MWM.MWMResultContinuation() {
                            @Override
                            public void callback(MWM.MWMResult result) {
                                try {
                                    MWM.checkMWMStatus(result, "callback from mwm.addlock");
                                    MWM.IntroInfo introInfo = result.getBasicIntroInfo();
                                    MLog.d("introInfo: " + introInfo);
                                    broadcastEvent(LockEvent.MWMGotSlekFromLock, getDeviceId());

                                    // The new SLEK is already Base64 text and is passed to the
                                    // server unchanged.
                                    String slek = result.getNewBase64encodedSlek();

                                    // Sends the MAC address, the SLEK, the MCU and RF firmware
                                    // versions, the alias and the design id. Two of the arguments
                                    // are passed as null.
                                    ServerV2Async.includeLock(context, getMacAddress(), slek, introInfo.getMcuFirmwareVersion(), alias, null,introInfo.getRfFirmwareVersion(),introInfo.getDesignId(),null, new ServerResultHandler() {
                                        @Override
                                        public void completion(int httpresult, String responseString) {
                                            try {
                                                checkHTTPReturnValue(httpresult, "callback from serverV2.includeLock");
                                                broadcastEvent(LockEvent.MWMIncludedLockOnServer, getDeviceId());
                                                MLog.i("callback from MWM.addLock");
                                                applyCallBack(DanaDevice.Status.OKAY);

                                            } catch (ServerStackRuntimeException e) {
                                                // The server refused includeLock, so its status is
                                                // reported; nothing is sent back to the lock.
                                                applyCallBack(e.getStatus());
                                            }
                                        }
                                    });


                                } catch (MWM.MWMStackRuntimeException mce) {
                                    applyCallBack(mce.getStatus());
                                }
                            }
                        });

                    } catch (MWM.MWMStackRuntimeException mce) {
                        applyCallBack(mce.getStatus());
                    }
                }

            });
        }
    }

    @Override
    public void enrollDeviceWODisconnect(final Context context, final String alias, final DanaDevice.Continuation mCallback) {
        // Delegates, so this behaves exactly like enrollDevice, including the refusal when a SLEK
        // is already set.
        this.enrollDevice(context, alias, mCallback);
    }

}
