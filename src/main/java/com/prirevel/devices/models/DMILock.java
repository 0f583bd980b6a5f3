/*
 * Locks and unlocks a DMI lock over a short-lived connection, and reports its latch state from
 * scan data. Unlock and lock each push the caller's continuation onto the inherited
 * continuationsStack. Each then runs connect and login, the command, an event broadcast and a
 * disconnect as nested callbacks. The continuation is popped and applied with the disconnect
 * status after an accepted command, or with the connect status when connect or login fails.
 * getLockState needs no connection; it reads range, scan data and the MAC address.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.keys.DLV3Key;

public class DMILock extends DMIDevice implements LockableDevice {

    public DMILock(DLV3Key key) {
        super(key);
    }

    @Override
    public void unlock(final DanaDevice.Continuation continuation) {

        // Pushed before connecting because the result arrives in a later callback; the nested
        // callbacks pop it rather than calling the continuation directly.
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new DanaDevice.Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status == DanaDevice.Status.OKAY) {
                    MLog.d("callback from dmi.connect+Login, status: ", status);

                    // The returned int is only the immediate status of issuing the command and is
                    // merely logged below. The outcome is handled in the callback, where the event
                    // is broadcast and the disconnect runs only when internalCheckDmiReturnValue
                    // accepts dmiStatus.
                    int dmiStatus = Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                        @Override
                        public void run(int dmiStatus) {
                            if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.unlock")) {

                                broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());
                                disConnect(new DanaDevice.Continuation() {
                                    @Override
                                    public void run(DanaDevice.Status status) {
                                        MLog.d("callback from dmi.disconnect, status: ", status);
                                        // The caller's continuation gets the disconnect status, so
                                        // after a successful unlock a failed disconnect is still
                                        // what the caller sees.
                                        continuationsStack.popAndApplyCallback(status);
                                    }
                                });
                            }
                        }
                    });

                    if (dmiStatus == 0) {
                        MLog.d( " called dmi.unlock -> dmiStatus: ", dmiStatus);
                    } else {
                        MLog.e( " called dmi.unlock -> dmiStatus: ", dmiStatus);
                    }

                } else {

                    MLog.e("callback from dmi.connect+Login, status: ", status);

                    // Connect or login failed, so no command was sent and no disconnect is
                    // attempted; the caller gets the connect status.
                    continuationsStack.popAndApplyCallback(status);
                }
            }
        });


    }

    @Override
    public void lock(final DanaDevice.Continuation continuation) {

        // Same stack use as unlock: push now, pop in whichever nested callback ends the chain.
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new DanaDevice.Continuation() {
            @Override
            public void run(DanaDevice.Status status) {
                if (status == DanaDevice.Status.OKAY) {
                    MLog.d("callback from dmi.connect+Login, status: ", status);

                    int dmiStatus = Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                        @Override
                        public void run(int dmiStatus) {
                            if (internalCheckDmiReturnValue(dmiStatus, "callback from dmi.lock")) {

                                // Broadcast before disconnecting, so listeners learn of the new
                                // state even if the disconnect then fails.
                                broadcastEvent(LockEvent.OperationLocked, getDeviceId());
                                disConnect(new DanaDevice.Continuation() {
                                    @Override
                                    public void run(DanaDevice.Status status) {
                                        MLog.d("callback from dmi.disconnect, status: ", status);
                                        continuationsStack.popAndApplyCallback(status);
                                    }
                                });
                            }
                        }
                    });

                    if (dmiStatus == 0) {
                        MLog.d( " called dmi.lock -> dmiStatus: ", dmiStatus);
                    } else {
                        MLog.e( " called dmi.lock -> dmiStatus: ", dmiStatus);
                    }
                } else {

                    MLog.e("callback from dmi.connect+Login, status: ", status);

                    continuationsStack.popAndApplyCallback(status);
                }
            }
        });
    }

    @Override
    public LockState getLockState() {
        // Scan data is used only while in range: lock state 1 gives LATCHED, 0 gives UNLATCHED,
        // and any other value falls back to IN_RANGE.
        if (this.isInRange()) {
            if (getScanData().getLockState() == 1) {
                return LockState.LATCHED;
            } else if (getScanData().getLockState() == 0) {
                return LockState.UNLATCHED;
            } else {
                return LockState.IN_RANGE;
            }
        } else if (getMacAddress() != null) {
            return LockState.IN_RANGE;
        } else {
            return LockState.UNKNOWN;
        }
    }
}
