/*
 * Drives a lock mechanism reached through the Dmi client API: it calibrates positions, writes and
 * reads mechanism settings, runs a save-then-operate cycle and puts the device into DFU mode,
 * while the pairing and PIN code calls are passed to the DMILock superclass. Each
 * continuation-style operation follows the same chain: push the caller's continuation on the
 * shared continuationsStack, connect and log in, issue nested Dmi_AfiClient calls whose callbacks
 * start the next step, then disconnect and pop the continuation with a status. The push at the
 * start and the pop at the end are paired per operation, so an extra or missing pop hands a result
 * to the wrong caller. Settings move between LockSetting keys and AFI lock mechanism keys through
 * the LockSetting conversion helpers, and the converted collections are stored in fields that each
 * call replaces.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodes;
import com.prirevel.devices.interfaces.Calibratable;
import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.PairableWithClient;
import com.prirevel.devices.interfaces.PinCodeAccessSupported;
import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV3Key;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;

/**
 * Besides the continuation stack it inherits, its only state is three conversion buffers, one map
 * each way for settings and one set of requested keys.
 */
public class PelratroV3 extends DMILock implements Calibratable, ConfigurableDevice, SettingsOperationTestable, PinCodeAccessSupported, PairableWithClient {

    /**
     * AFI-keyed copy of the settings given to the last saveLockSettings or saveSettingsAndOperate
     * call. Both methods replace it on entry, and their callbacks read a final local rather than
     * this field.
     */
    private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> afiSettingsMap;
    /**
     * Settings read by the last getLockSettings call, converted back to LockSetting keys inside
     * the getSettings callback and handed to the caller after disconnect.
     */
    private Map<LockSetting, Integer> lockSettingsMap;

    /**
     * Package-private, so instances are only created from code in com.prirevel.devices.models; the
     * key goes unchanged to DMILock.
     */
    PelratroV3(DLV3Key device) {
        super(device);
    }

    /**
     * Checks a DMI status. On failure, checkDmiReturnValue has already disconnected; the error
     * event is broadcast and the caller's continuation popped with the status. Returns true then.
     */
    private boolean failed(int dmiStatus, String tag, LockEvent event) {
        // checkDmiReturnValue reports a bad status by throwing DmiStackRuntimeException, so
        // falling through to return false means the status was accepted. A caller that gets true
        // must return at once and not pop again, because the catch has already popped its
        // continuation.
        try {
            checkDmiReturnValue(dmiStatus, tag);
            return false;
        } catch (DmiStackRuntimeException e) {
            broadcastErrorEvent(event, e, getDeviceId());
            continuationsStack.popAndApplyCallback(e.getStatus());
            return true;
        }
    }

    @Override
    public void setCalibrationPointUnlocked(Continuation continuation) {
        // Pushed before connecting, so each exit below pops this continuation: a failed login, the
        // catch branch and the disconnect callback.
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                // A failed connect or login ends the operation with that status; no DMI call is
                // made and no disconnect is issued from here.
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_Lock.setCalibrationPoint_UnlockedPosition(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // Same handling as failed(), written inline: a thrown status is broadcast
                        // as a PointCalibrated error and the pushed continuation is popped with
                        // the exception's status.
                        try {
                            checkDmiReturnValue(dmiStatus, "callback from dmi.setCalibrationPoint_UnlockedPosition");
                            broadcastEvent(LockEvent.PointCalibrated, getDeviceId());
                            disConnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    // Passes the disconnect status through to the caller, whereas
                                    // the locked-point variant always reports OKAY after
                                    // disconnecting.
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        } catch (DmiStackRuntimeException e) {
                            broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                            continuationsStack.popAndApplyCallback(e.getStatus());
                        }
                    }
                });

            }
        });
    }

    @Override
    public void setCalibrationPointLocked(Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_Lock.setCalibrationPoint_LockedPosition(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // A failing status is reported as an error event, the connection is closed
                        // and the continuation pushed above is popped with the exception's status.
                        if (failed(dmiStatus, "callback from dmi.setCalibrationPoint_LockedPosition", LockEvent.PointCalibrated)) {
                            return;
                        }
                        broadcastEvent(LockEvent.PointCalibrated, getDeviceId());
                        disConnect(new Continuation() {
                            @Override
                            public void run(Status status) {
                                // The disconnect status goes through checkStatusReturnValue, and
                                // the caller then receives OKAY rather than that status, since the
                                // calibration itself already succeeded.
                                checkStatusReturnValue(status, "callback from dmi.disconnect");
                                continuationsStack.popAndApplyCallback(DanaDevice.Status.OKAY);
                            }
                        });

                    }
                });

            }
        });
    }

    @Override
    public void autoCalibrate(Continuation continuation) {
        // Same chain as the calibration-point methods, with AutoCalibrated as both the success and
        // the error event.
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_Lock.autoCalibrate(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // A bad autoCalibrate status closes the connection and pops the pushed
                        // continuation with the exception's status.
                        if (failed(dmiStatus, "callback from dmi.autoCalibrate", LockEvent.AutoCalibrated)) {
                            return;
                        }
                        // Broadcast before disconnecting, so listeners hear of the calibration
                        // even when the later disconnect returns a non-OKAY status to the caller.
                        broadcastEvent(LockEvent.AutoCalibrated, getDeviceId());
                        disConnect(new Continuation() {
                            @Override
                            public void run(Status status) {
                                MLog.d("callback from dmi.disconnect, status: ", status);
                                continuationsStack.popAndApplyCallback(status);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void saveLockSettings(Map<LockSetting, Integer> settings, Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        // Local storage of lock settings in a AFI parameter compatible format
        afiSettingsMap = new HashMap<>();
        // Each LockSetting key maps to its AFI mechanism key. If two LockSettings map to the same
        // AFI key, the one visited later in the map's iteration order wins, because put replaces
        // the earlier value.
        for (LockSetting lockSetting : settings.keySet()) {
            MLog.d("afiSettingsMap.put( ", lockSetting, " -> ", LockSetting.getCorrespondingAfiLockMech(lockSetting), " : ", settings.get(lockSetting));
            afiSettingsMap.put(LockSetting.getCorrespondingAfiLockMech(lockSetting), settings.get(lockSetting));
        }
        MLog.i("saveLockSettings, settings: ", afiSettingsMap);
        // Range validation hook (currently leaves the settings unchanged)
        afiSettingsMap = validateSettingRange(afiSettingsMap);
        // Captured in a final local because the anonymous callback needs an effectively final
        // reference; a later call that replaces the field does not change what this call sends.
        final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settingsToSave = afiSettingsMap;
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                // The int returned here reports whether the request was started. It is separate
                // from the dmiStatus later given to the callback and is only logged below.
                int dmiState = Dmi_AfiClient_Lock.setSettings(settingsToSave, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // internalCheckDmiReturnValue returns a boolean instead of throwing. The
                        // event broadcast, the disconnect and the pop happen only when it returns
                        // true; this callback pops nothing itself when it returns false.
                        if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.setSettings")) {
                            broadcastEvent(LockEvent.SatSettings, getDeviceId());
                            disConnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }
                });

                // A zero start status is logged at debug level and any other value at error level.
                // The flow goes on either way, because completion is driven by the callback above.
                if (dmiState == 0) {
                    MLog.d(" called dmi.setSettings -> dmiStatus: ", dmiState);
                } else {
                    MLog.e(" called dmi.setSettings -> dmiStatus: ", dmiState);
                }
            }
        });
    }

    /**
     * Hook for validating the ranges of the settings; currently returns them unchanged.
     *
     * @param afiSettingsMap - Settings in a AFI Lock mechanism format
     * @return Settings in a AFI Lock mechanism format to send to the lock
     */
    private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> validateSettingRange(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> afiSettingsMap) {
        return afiSettingsMap;
    }


    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, Continuation continuation) {
        // The same conversion as saveLockSettings without the per-entry log, followed by a lock
        // cycle chosen from the current lock state.
        continuationsStack.pushCallback(continuation);
        // Local storage of lock settings in a AFI parameter compatible format
        afiSettingsMap = new HashMap<>();
        for (LockSetting lockSetting : settings.keySet()) {
            afiSettingsMap.put(LockSetting.getCorrespondingAfiLockMech(lockSetting), settings.get(lockSetting));
        }
        MLog.i("saveLockSettings, settings: ", afiSettingsMap);
        // Range validation hook (currently leaves the settings unchanged)
        afiSettingsMap = validateSettingRange(afiSettingsMap);
        final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settingsToSave = afiSettingsMap;
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                Dmi_AfiClient_Lock.setSettings(settingsToSave, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // A failed write stops here, so no lock or unlock is attempted with
                        // settings the device rejected.
                        if (failed(dmiStatus, "callback from dmi.setSettings", LockEvent.SatSettings)) {
                            return;
                        }
                        broadcastEvent(LockEvent.SatSettings, getDeviceId());

                        //operate lock
                        if (getLockState() == LockState.LATCHED) {
                            Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                                @Override
                                public void run(int unlockStatus) {
                                    // An unlock failure ends the cycle here, so no relock is tried
                                    // and the disconnect below is skipped.
                                    if (failed(unlockStatus, "callback from dmi.unlock", LockEvent.OperationUnlocked)) {
                                        return;
                                    }
                                    // Reads AUTO_LATCH from the map just saved. If the caller did
                                    // not include that setting, the explicit lock runs. A nonzero
                                    // value means the lock relatches by itself, so an explicit
                                    // lock is skipped. Only a value of 0 or a missing value
                                    // leads to a manual lock.
                                    Integer autoLatch = settingsToSave.get(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH);
                                    // equals(0) compares by value with the boxed Integer 0, so any
                                    // stored value other than zero, negative ones included, counts
                                    // as auto latch on and skips the explicit lock.
                                    if (autoLatch != null && !autoLatch.equals(0)) {
                                        disConnect(new Continuation() {
                                            @Override
                                            public void run(Status status) {
                                                checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                // Reports OKAY whatever the disconnect status was,
                                                // as the other operate paths do.
                                                continuationsStack.popAndApplyCallback(DanaDevice.Status.OKAY);
                                            }
                                        });
                                        // Ends this path so the explicit lock below runs only when
                                        // auto latch is 0 or not set.
                                        return;
                                    }
                                    // Relocks after the unlock, so a latched lock that will not
                                    // relatch by itself ends latched again.
                                    Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                                        @Override
                                        public void run(int lockStatus) {
                                            if (failed(lockStatus, "callback from dmi.lock", LockEvent.OperationLocked)) {
                                                return;
                                            }
                                            // OperationLocked is broadcast only after the relock
                                            // succeeds, just before disconnecting.
                                            broadcastEvent(LockEvent.OperationLocked, getDeviceId());
                                            disConnect(new Continuation() {
                                                @Override
                                                public void run(Status status) {
                                                    checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                    continuationsStack.popAndApplyCallback(DanaDevice.Status.OKAY);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            // Lock the lock then unlock it
                            Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                                @Override
                                public void run(int lockStatus) {
                                    if (failed(lockStatus, "callback from dmi.lock", LockEvent.OperationLocked)) {
                                        return;
                                    }
                                    // Broadcast after the lock succeeds and before unlocking, so
                                    // listeners see OperationLocked even if the following unlock
                                    // fails.
                                    broadcastEvent(LockEvent.OperationLocked, getDeviceId());

                                    Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                                        @Override
                                        public void run(int unlockStatus) {
                                            if (failed(unlockStatus, "callback from dmi.unlock", LockEvent.OperationUnlocked)) {
                                                return;
                                            }
                                            // Both the lock and the unlock events have been
                                            // broadcast by this point, so on this path the
                                            // caller's OKAY follows a full lock-then-unlock cycle.
                                            broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());
                                            disConnect(new Continuation() {
                                                @Override
                                                public void run(Status status) {
                                                    checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                    continuationsStack.popAndApplyCallback(DanaDevice.Status.OKAY);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                    }
                });
            }
        });
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // Fixed list of five settings for this model. Arrays.asList returns a fixed-size list, so
        // callers cannot add or remove entries.
        return Arrays.asList(
                LockSetting.SPEED,
                LockSetting.BRAKE_AND_GO_BACK,
                LockSetting.TWIST_ASSIST,
                LockSetting.AUTO_LOCK_TIMER,
                LockSetting.BLOCKED_TO_BLOCKED
        );
    }

    /**
     * AFI keys requested by the last getLockSettings call. The connect callback reads this field
     * rather than a captured local, so it sends whatever set the field holds when that callback
     * runs.
     */
    private Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> afiSettingsSet;
    @Override
    public void getLockSettings(List<LockSetting> settings, SettingsContinuation continuation) {
        continuationsStack.pushCallback(continuation);

        // Convert LockSettings list to Dmi Set of Lock mechanism settings
        afiSettingsSet = new HashSet<>();
        // Being a Set, two LockSettings that map to the same AFI key make that key requested only
        // once.
        for (LockSetting lockSetting : settings) {
            afiSettingsSet.add(LockSetting.getCorrespondingAfiLockMech(lockSetting));
        }

        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                // Unlike setSettings, the callback receives the values as a map keyed by AFI
                // mechanism setting.
                int dmiState = Dmi_AfiClient_Lock.getSettings(afiSettingsSet, new Dmi.BasicSettingsEnumMapContinuation() {
                    @Override
                    public void run(int dmiStatus, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> map) {
                        if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.getSettings")) {
                            broadcastEvent(LockEvent.GotSettings, getDeviceId());
                            // Convert the Map of Lock mechanism settings read from the lock
                            // to a map containing device settings
                            lockSettingsMap = new HashMap<>();
                            // Each AFI key is converted back to a LockSetting. If two keys convert
                            // to the same LockSetting, the later one in iteration order overwrites
                            // the earlier value.
                            for (Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING setting : map.keySet()) {
                                lockSettingsMap.put(LockSetting.getLockSettingFromAfi(setting), map.get(setting));
                            }
                            disConnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    // The two-argument pop passes the converted map along with the
                                    // disconnect status to the SettingsContinuation pushed at the
                                    // start of the call.
                                    continuationsStack.popAndApplyCallback(status, lockSettingsMap);
                                }
                            });
                        }
                    }
                });

                // Start status of getSettings, logged at debug level for zero and at error level
                // otherwise; the callback still decides the outcome.
                if (dmiState == 0) {
                    MLog.d(" called dmi.getSettings -> dmiStatus: ", dmiState);
                } else {
                    MLog.e(" called dmi.getSettings -> dmiStatus: ", dmiState);
                }
            }
        });
    }

    /**
     * This and the PIN code methods below return DMILock's promises unchanged and do not touch the
     * continuation stack.
     */
    @Override
    public Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return super.getPairedDevice();
    }

    /**
     * Maps the interface's setter onto the superclass's pairWithDmiClientDevice, the only forward
     * here that calls a method with a different name.
     */
    @Override
    public Promise<DmiStatus, DmiException, Void> setPairedDevice(Dmi_SerialNumber serialNumber) {
        return super.pairWithDmiClientDevice(serialNumber);
    }

    @Override
    public Promise<PinCodes, DmiException, Void> getPinCodes() {
        return super.getPinCodes();
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes) {
        return super.setPinCodes(pinCodes);
    }

    @Override
    public Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation() {
        return super.getPinCodeInformation();
    }

    @Override
    public Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings() {
        return super.getPinCodeSettings();
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings) {
        return super.setPinCodeSettings(pinCodeSettings);
    }

    /**
     * Runs strictly nested steps: write AUTO_LATCH 0, wait, identify, wait, read device
     * information, then enable DFU mode. Each step starts from the previous step's callback
     * whatever that step's status was, and only the final enable status is checked.
     */
    public void enableDfuModeII(Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                // Turn auto latch off before entering dfu mode
                Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settingsMap;
                settingsMap = new HashMap<>();
                // One-entry map, so AUTO_LATCH is the only setting sent in this write.
                settingsMap.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH, 0);
                int dmiState = Dmi_AfiClient_Lock.setSettings(settingsMap, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {

                        //now safe to enter dfu mode
                        MLog.d("did setSettings dmiState: ", dmiStatus);
                        try {
                            // Sleeps for 1200 ms on the thread that delivers this callback before
                            // identify is issued; if interrupted, the stack trace is printed and
                            // the flow continues without finishing the wait.
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int dmiState = Dmi_AfiClient_Device.identify(new Dmi.BasicContinuation() {
                            @Override
                            public void run(int dmiStatus) {
                                MLog.d("did identify1a dmiState: ", dmiStatus);
                                try {
                                    // A second 1200 ms pause inside the identify callback, before
                                    // the device information is requested.
                                    Thread.sleep(1200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                MLog.d("did identify1b dmiState: ", dmiStatus);
                                // read the device information before enabling dfu mode
                                int dmiState = Dmi_AfiClient_Device.getDeviceInformation(new Dmi.BasicDeviceInformationContinuation() {
                                    @Override
                                    public void run(int dmiStatus, int modName, int prodName, int serName, int swRevName, int fwRevName, int dateName, int infoName, String info2Name) {
                                        MLog.d("did getDeviceInformation dmiState: ", dmiStatus);
                                        int dmiState = Dmi_AfiClient_Device.enableDfuModeWithContinuation(new Dmi.BasicContinuation() {
                                            @Override
                                            public void run(int dmiStatus) {
                                                // Only this status is checked. When it passes, the
                                                // connection is closed and the continuation pushed
                                                // at the start is popped with the disconnect status.
                                                if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.enableDfuMode")) {
                                                    disConnect(new Continuation() {
                                                        @Override
                                                        public void run(Status status) {
                                                            MLog.d("callback from dmi.disconnect, status: ", status);
                                                            continuationsStack.popAndApplyCallback(status);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Each dmiState local holds the immediate return of its
                                        // call and hides the same-named variable of the enclosing
                                        // callback; it is logged after the call returns.
                                        MLog.d("enableDfuMode dmiState: ", dmiState);
                                    }
                                });
                                MLog.d("getDeviceInformation dmiState: ", dmiState);
                            }
                        });
                        MLog.d("identify1 dmiState: ", dmiState);
                    }
                });
                // The outermost immediate status, logged once setSettings has been issued,
                // independent of when its callback runs.
                MLog.d("setSettings dmiState: ", dmiState);
            }
        });
    }
}
