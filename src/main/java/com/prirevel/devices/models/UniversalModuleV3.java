/*
 * Drives the two-relay universal module over DMI. Each public operation pushes its continuation
 * onto continuationsStack, connects and logs in, then issues one Dmi_AfiClient_UMV3 request. On a
 * good answer it broadcasts an event, disconnects and pops the continuation with the disconnect
 * status; a failed connect pops it at once with that status. currentSetting is shared by reads and
 * saves: getLockSettings rebuilds it from the module's answer, and saveLockSettings merges new
 * values into it before building outputs, so a save after a read keeps delays that were not passed
 * in.
 */
package com.prirevel.devices.models;

import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV3Key;
import com.prirevel.utils.MLog;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient_UMV3;
import com.welviro.dmi.Dmi_AfiClient_UMV3.OutputID;
import com.welviro.dmi.Dmi_AfiClient_UMV3.UniversalOutputSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Universal module version 3, a DMI device with two relay outputs: output 1 is relay 1 and
 * output 2 is relay 2. Each output has a delay and an active time, both in milliseconds
 * (Integer.MAX_VALUE keeps the relay active). Lock and unlock operate the module as they do a lock.
 */
public class UniversalModuleV3 extends DMIDevice implements LockableDevice, ConfigurableDevice {

    /**
     * Last known settings; getLockSettings replaces it with what the module reports and
     * saveLockSettings merges into it, so a save can send both values of an output.
     */
    private Map<LockSetting, Integer> currentSetting = new HashMap<>();

    public UniversalModuleV3(DLV3Key key) {
        super(key);
    }

    @Override
    public void unlock(final Continuation continuation) {
        operate(false, continuation);
    }

    @Override
    public void lock(final Continuation continuation) {
        operate(true, continuation);
    }

    /**
     * The lock flag picks between Dmi_AfiClient_UMV3.lock and unlock, the log text and the
     * broadcast event; the rest of the exchange is shared by both.
     */
    private void operate(final boolean lock, final Continuation continuation) {
        // Pushed before connecting, so whichever callback ends the exchange, the connect failure
        // or the disconnect, pops this continuation.
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                // On a failed connect or login the pending continuation gets that status and no
                // DMI request is made.
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                Dmi.BasicContinuation operated = new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        // Only a DMI status accepted by internalCheckDmiReturnValue leads on to
                        // the event, the disconnect and the pop, which hands the caller the
                        // disconnect's status rather than the DMI one.
                        if (internalCheckDmiReturnValue(dmiStatus, lock ? "callback from dmi.lock" : "callback from dmi.unlock")) {
                            broadcastEvent(lock ? LockEvent.OperationLocked : LockEvent.OperationUnlocked, getDeviceId());
                            disConnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }
                };
                // The returned int is only the status of issuing the request and is just logged;
                // the outcome arrives later in operated.
                int dmiStatus = lock ? Dmi_AfiClient_UMV3.lock(operated) : Dmi_AfiClient_UMV3.unlock(operated);
                MLog.d(lock ? " called dmi.lock -> dmiStatus: " : " called dmi.unlock -> dmiStatus: ", dmiStatus);
            }
        });
    }

    /**
     * Scan value 1 maps to LATCHED and 0 to UNLATCHED; other values in range give IN_RANGE.
     */
    @Override
    public LockState getLockState() {
        if (this.isInRange()) {
            if (getScanData().getLockState() == 1) {
                return LockState.LATCHED;
            } else if (getScanData().getLockState() == 0) {
                return LockState.UNLATCHED;
            } else {
                return LockState.IN_RANGE;
            }
        } else if (getMacAddress() != null) {
            // Out of range but with a known MAC address, the device still reports IN_RANGE rather
            // than UNKNOWN.
            return LockState.IN_RANGE;
        }
        return LockState.UNKNOWN;
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // These four keys are exactly the ones getLockSettings fills and saveLockSettings reads.
        return Arrays.asList(
                LockSetting.RELAY_1_TIME_DELAY,
                LockSetting.RELAY_1_TIME_ACTIVE,
                LockSetting.RELAY_2_TIME_DELAY,
                LockSetting.RELAY_2_TIME_ACTIVE
        );
    }

    @Override
    public void getLockSettings(final List<LockSetting> settings, SettingsContinuation continuation) {
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                // Both outputs are requested whatever the caller asked for; the filtering to the
                // requested keys happens after parsing.
                int dmiState = Dmi_AfiClient_UMV3.getOutputSettings(Arrays.asList(OutputID.Output_Id_1, OutputID.Output_Id_2), new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int dmiStatus, byte[] bytes) {
                        if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.getOutputSettings")) {
                            broadcastEvent(LockEvent.GotSettings, getDeviceId());
                            // A fresh map, so no value from an earlier read survives when an
                            // output is missing from this answer; an output id other than 1 or 2
                            // is ignored.
                            currentSetting = new HashMap<>();
                            for (UniversalOutputSetting output : UniversalOutputSetting.parseOutputSettings(bytes)) {
                                if (output.outputId == OutputID.Output_Id_1) {
                                    currentSetting.put(LockSetting.RELAY_1_TIME_DELAY, output.getValueForPulseDelay());
                                    currentSetting.put(LockSetting.RELAY_1_TIME_ACTIVE, output.getValueForPulseTime());
                                } else if (output.outputId == OutputID.Output_Id_2) {
                                    currentSetting.put(LockSetting.RELAY_2_TIME_DELAY, output.getValueForPulseDelay());
                                    currentSetting.put(LockSetting.RELAY_2_TIME_ACTIVE, output.getValueForPulseTime());
                                }
                            }
                            // A copy is filtered so currentSetting keeps all four values; asking
                            // only for RELAY_2_TIME_ACTIVE returns a one-entry map, while relay
                            // 1's values stay cached for a later save.
                            final Map<LockSetting, Integer> requested = new HashMap<>(currentSetting);
                            requested.keySet().retainAll(settings);
                            disConnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    // The filtered map goes to the SettingsContinuation together
                                    // with the disconnect status.
                                    continuationsStack.popAndApplyCallback(status, requested);
                                }
                            });
                        }
                    }
                });
                MLog.d(" called dmi.getOutputSettings -> dmiStatus: ", dmiState);
            }
        });
    }

    /**
     * An output is written when the settings give its active time; a delay not given is taken
     * from the last read settings, or 0.
     */
    @Override
    public void saveLockSettings(Map<LockSetting, Integer> settings, Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        // Merged before the outputs are built, so a value passed in wins over the cached one, and
        // it stays cached whatever the save's outcome.
        currentSetting.putAll(settings);

        final List<UniversalOutputSetting> outputs = new ArrayList<>();
        // Example: {RELAY_1_TIME_ACTIVE: 500} after a read that gave relay 1 a delay of 100 sends
        // output 1 with delay 100 and time 500, or delay 0 with no prior read; a delay given
        // without its active time sends nothing for that output.
        if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) {
            outputs.add(new UniversalOutputSetting(OutputID.Output_Id_1, valueOrZero(LockSetting.RELAY_1_TIME_DELAY), valueOrZero(LockSetting.RELAY_1_TIME_ACTIVE)));
        }
        if (settings.containsKey(LockSetting.RELAY_2_TIME_ACTIVE)) {
            outputs.add(new UniversalOutputSetting(OutputID.Output_Id_2, valueOrZero(LockSetting.RELAY_2_TIME_DELAY), valueOrZero(LockSetting.RELAY_2_TIME_ACTIVE)));
        }
        MLog.i("saveLockSettings, outputs: ", outputs.size(), ", settings: ", currentSetting);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                // The outputs list may be empty when neither active time was given; the request is
                // still made with it.
                int dmiState = Dmi_AfiClient_UMV3.setOutputSettings(outputs, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.setOutputSettings")) {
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
                MLog.d(" called dmi.setOutputSettings -> dmiStatus: ", dmiState);
            }
        });
    }

    /**
     * Reads the merged cache, so it sees both the values just passed to saveLockSettings and those
     * from the last read.
     */
    private int valueOrZero(LockSetting setting) {
        Integer value = currentSetting.get(setting);
        return value != null ? value : 0;
    }
}
