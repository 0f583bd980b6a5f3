/*
 * Drives a lock over the MWM protocol as chains of asynchronous callbacks. Each public device
 * operation pushes the caller's continuation on continuationsStack, then connectAndLogin pushes
 * its own continuation, connects, logs in with the device key and calls popAndApplyCallback with
 * the login status. That login continuation checks the status, sends one MWM command (a sequence
 * in saveSettingsAndOperate), broadcasts a success or error LockEvent, and calls
 * popAndApplyCallback again with the final status. The currentSetting map is shared state: saves
 * merge into it and send all of it, while a settings read replaces it. deleteMe and getLockState
 * use neither the connection nor the stack.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;

import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.DLDevice.LockEvent;
import com.prirevel.devices.models.DLDevice.LockState;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.ekey.ServerResultHandler;
import com.prirevel.ekey.ServerV2Async;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;
import com.prirevel.protocols.mwm.MWM.MWMResult;
import com.prirevel.protocols.mwm.MWM.MWMResultContinuation;
import com.prirevel.protocols.mwm.MWM.MWMStackRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses build on DanaDevice and can override settingsOf when their settings replies use
 * another layout.
 */
abstract class MWMLock extends DanaDevice implements LockableDevice, ConfigurableDevice {

    /**
     * Last known settings for this lock. saveLockSettings and saveSettingsAndOperate merge new
     * values in and then send the whole map, so keys learned from an earlier getLockSettings are
     * resent unchanged; getLockSettings replaces the map with the device's full reply.
     */
    protected Map<LockSetting, Integer> currentSetting = new HashMap<>();

    MWMLock(DLV2Key key) {
        super(key);
    }


    /**
     * Checks a connectAndLogin status: null passes like OKAY and only logs the message, while any
     * other non-OKAY status is thrown as MWMStackRuntimeException so the caller's catch broadcasts
     * the error event and hands that status on.
     */
    protected void checkMWMStatus(Status result, String message) {
        if (result != null && result != Status.OKAY)
            throw new MWMStackRuntimeException(result);
        MLog.i(message);
    }

    // Saves the settings, then cycles the lock (unlock/lock or lock/unlock depending on its state)
    protected void saveSettingsAndOperate(final Map<LockSetting, Integer> settings, Continuation continuation) {
        // The caller's continuation goes on the stack before connectAndLogin pushes its own, so
        // the login status reaches the anonymous Continuation below and the caller is reached only
        // by the last popAndApplyCallback of the chain.
        continuationsStack.pushCallback(continuation);

        MLog.i("saveSettingsAndOperate, settings: ", settings);
        // Merged before connecting, so currentSetting holds the new values even if connecting or
        // saving later fails.
        currentSetting.putAll(settings);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status result) {
                try {
                    // A non-OKAY login status throws here and jumps to the SatSettings error
                    // branch at the end, so no MWM command is sent.
                    checkMWMStatus(result, "connectAndLogin");

                    // Sends the whole merged map, not just the settings passed in.
                    MWM.saveLockSettings(currentSetting, new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result1) {
                            try {
                                MWM.checkMWMStatus(result1, "callback from MWM.saveLockSettings");

                                // SatSettings is broadcast before the lock cycle, so listeners see
                                // it even if the cycle then fails.
                                broadcastEvent(LockEvent.SatSettings, getDeviceId());

                                // The cycle order depends on the current state: LATCHED is
                                // unlocked first, and any other state, IN_RANGE and UNKNOWN
                                // included, is locked first and then unlocked.
                                if (getLockState() == LockState.LATCHED) {
                                    MWM.unlock(new MWMResultContinuation() {
                                        @Override
                                        public void callback(MWMResult result2) {
                                            try {
                                                MWM.checkMWMStatus(result2, "callback from MWM.unlock");

                                                broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());

                                                // Expects AUTO_LOCK_TIMER to be present in
                                                // currentSetting, since its Integer is unboxed for
                                                // this comparison. Example: with the timer at 0 the
                                                // chain is save, unlock, lock and the caller gets
                                                // the lock status; with the timer at 30 it stops
                                                // after the unlock and the caller gets the unlock
                                                // status.
                                                if (currentSetting.get(LockSetting.AUTO_LOCK_TIMER) == 0)
                                                    MWM.lock(new MWMResultContinuation() {
                                                        @Override
                                                        public void callback(MWMResult result3) {
                                                            try {
                                                                MWM.checkMWMStatus(result3, "callback from MWM.lock");

                                                                broadcastEvent(LockEvent.OperationLocked, getDeviceId());

                                                                continuationsStack.popAndApplyCallback(result3.getStatus());
                                                            } catch (MWMStackRuntimeException e) {
                                                                // A failed relock is reported as OperationLocked
                                                                // even though the unlock already succeeded and was
                                                                // broadcast.
                                                                broadcastErrorEvent(LockEvent.OperationLocked, e, getDeviceId());

                                                                continuationsStack.popAndApplyCallback(e.getStatus());
                                                            }
                                                        }
                                                    });
                                                else
                                                    continuationsStack.popAndApplyCallback(result2.getStatus());
                                            } catch (MWMStackRuntimeException e) {
                                                broadcastErrorEvent(LockEvent.OperationUnlocked, e, getDeviceId());

                                                continuationsStack.popAndApplyCallback(e.getStatus());
                                            }
                                        }
                                    });

                                } else {
                                    MWM.lock(new MWMResultContinuation() {
                                        @Override
                                        public void callback(MWMResult result2) {
                                            try {
                                                MWM.checkMWMStatus(result2, "callback from MWM.lock");

                                                broadcastEvent(LockEvent.OperationLocked, getDeviceId());

                                                // Runs only after a successful lock, so a completed
                                                // chain in this branch ends with an unlock and the
                                                // caller receives the unlock status.
                                                MWM.unlock(new MWMResultContinuation() {
                                                    @Override
                                                    public void callback(MWMResult result3) {
                                                        try {
                                                            MWM.checkMWMStatus(result3, "callback from MWM.unlock");

                                                            broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());

                                                            continuationsStack.popAndApplyCallback(result3.getStatus());
                                                        } catch (MWMStackRuntimeException e) {
                                                            broadcastErrorEvent(LockEvent.OperationUnlocked, e, getDeviceId());

                                                            continuationsStack.popAndApplyCallback(e.getStatus());
                                                        }
                                                    }
                                                });
                                            } catch (MWMStackRuntimeException e) {
                                                // If the lock fails the unlock is skipped and the
                                                // caller receives the lock failure status.
                                                broadcastErrorEvent(LockEvent.OperationLocked, e, getDeviceId());

                                                continuationsStack.popAndApplyCallback(e.getStatus());
                                            }
                                        }
                                    });
                                }
                            } catch (MWMStackRuntimeException e) {
                                // A failed save stops the chain before any lock or unlock command
                                // is sent.
                                broadcastErrorEvent(LockEvent.SatSettings, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.SatSettings, e, getDeviceId());

                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * Connects and logs in, then asks the lock to identify itself; a login failure and an identify
     * failure are both broadcast as IdentifiedDevice errors.
     */
    @Override
    public void identify(Continuation continuation) {
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status result) {
                try {
                    checkMWMStatus(result, "connectAndLogin");

                    MWM.identify(new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.identify");

                                broadcastEvent(LockEvent.IdentifiedDevice, getDeviceId());

                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.IdentifiedDevice, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.IdentifiedDevice, e, getDeviceId());

                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * Same connect, login and command chain as identify, with MWM.unlock and OperationUnlocked
     * events; it sends the unlock whatever getLockState reports.
     */
    @Override
    public void unlock(Continuation continuation) {
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status result) {
                try {
                    checkMWMStatus(result, "connectAndLogin");

                    MWM.unlock(new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.unlock");

                                broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());

                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.OperationUnlocked, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });

                } catch (MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.OperationUnlocked, e, getDeviceId());

                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * Mirrors unlock with MWM.lock and OperationLocked events.
     */
    @Override
    public void lock(final Continuation continuation) {
        continuationsStack.pushCallback(continuation);

        // Unlike the other operations, this try wraps the connectAndLogin call itself. A non-OKAY
        // login status thrown from checkMWMStatus inside run is caught inside run, because this try
        // has already returned when run is called asynchronously.
        try {
            connectAndLogin(new Continuation() {
                @Override
                public void run(Status result) {
                    try {
                    checkMWMStatus(result, "connectAndLogin");

                    MWM.lock(new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.lock");

                                broadcastEvent(LockEvent.OperationLocked, getDeviceId());

                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.OperationLocked, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                    } catch (MWMStackRuntimeException e) {
                        broadcastErrorEvent(LockEvent.OperationLocked, e, getDeviceId());

                        continuationsStack.popAndApplyCallback(e.getStatus());
                    }
                }
            });
        } catch (MWMStackRuntimeException e) {
            broadcastErrorEvent(LockEvent.OperationLocked, e, getDeviceId());

            continuationsStack.popAndApplyCallback(e.getStatus());
        }
    }

    /**
     * Shared first stage of the connected operations in this class: it pushes the given
     * continuation, connects, logs in and calls popAndApplyCallback with the login status.
     * Failures are not broadcast here; the failing reply's status is passed on so the operation's
     * own checkMWMStatus turns it into that operation's error event.
     */
    protected void connectAndLogin(Continuation continuation) {
        continuationsStack.pushCallback(continuation);

        MWM.connect(new MWMResultContinuation() {
            @Override

            public void callback(MWMResult result) {

                try {
                    MWM.checkMWMStatus(result, "callback from mwm.connect");
                    // Login is attempted only after a successful connect; key is cast to DLV2Key,
                    // so any other key type throws ClassCastException.
                    MWM.login((DLV2Key) key, new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from mwm.login");

                                broadcastEvent(LockEvent.LoggedIn, getDeviceId());

                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWMStackRuntimeException e) {
                                e.printStackTrace();
                                // result here is the login reply, shadowing the connect reply, so
                                // the login's own status is handed on.
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            }
                        }
                    });
                } catch (MWMStackRuntimeException e) {
                    e.printStackTrace();
                    // Hands on the connect reply's status; the login is never attempted.
                    continuationsStack.popAndApplyCallback(result.getStatus());
                }
            }
        });
    }

    /** The settings in a settings reply, in this device's layout (universal modules read their own). */
    protected Map<LockSetting, Integer> settingsOf(MWMResult result) {
        return result.getSettings();
    }

    /**
     * Reads the lock's settings but gives the caller only the requested ones.
     */
    @Override
    public void getLockSettings(final List<LockSetting> settings, final SettingsContinuation continuation) {
        continuationsStack.pushCallback(continuation);

        MLog.i("Settings to get: ", settings);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    // No list is sent to the lock; filtering by settings happens on the reply.
                    MWM.getLockSettings(new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getLockSettings");

                                broadcastEvent(LockEvent.GotSettings, getDeviceId());

                                // Replaces the cache with the full reply, read through settingsOf
                                // so subclasses can apply their own layout.
                                currentSetting = settingsOf(result);
                                // Copied first because retainAll on keySet removes entries from
                                // the backing map. Example: a reply {AUTO_LOCK_TIMER=30, another
                                // key} with request [AUTO_LOCK_TIMER] gives the caller
                                // {AUTO_LOCK_TIMER=30} while the cache keeps both; requested keys
                                // missing from the reply are absent, and an empty request gives an
                                // empty map.
                                Map<LockSetting, Integer> intersection = new HashMap<>(currentSetting);
                                intersection.keySet().retainAll(settings);

                                MLog.i("callback from MWM.getLockSettings, currentSetting: ", currentSetting, ", intersection: ", intersection);

                                // Success passes the filtered map; the failure branches below pass
                                // only a status.
                                continuationsStack.popAndApplyCallback(result.getStatus(), intersection);
                            } catch (MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.GotSettings, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.GotSettings, e, getDeviceId());

                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public void saveLockSettings(Map<LockSetting, Integer> setting, Continuation continuation) {
        // A null map is refused synchronously: the continuation runs with Error without being
        // pushed, and nothing is sent to the device.
        if (setting == null) {
            continuation.run(Status.Error);
            return;
        }
        continuationsStack.pushCallback(continuation);

        MLog.i("callback from MWM.setLockSettings, settings: ", setting);
        // Merges into the cache before sending all of it; for example a cache {AUTO_LOCK_TIMER=0}
        // plus {AUTO_LOCK_TIMER=30} sends {AUTO_LOCK_TIMER=30} together with any other cached
        // keys.
        currentSetting.putAll(setting);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.saveLockSettings(currentSetting, new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.saveLockSettings");

                                broadcastEvent(LockEvent.SatSettings, getDeviceId());

                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.SatSettings, e, getDeviceId());

                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.SatSettings, e, getDeviceId());

                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * Asks the server to delete this lock by device id; the HTTP result code is converted by
     * Status.statusFromHttpResultCode before the continuation runs, and no device connection or
     * stack entry is involved.
     */
    @Override
    public void deleteMe(Context context, Continuation continuation) {
        ServerV2Async.deleteLock(context, getDeviceId(), new ServerResultHandler() {
             @Override
             public void completion(int resultCode, String message) {
                 continuation.run(Status.statusFromHttpResultCode(resultCode));
             }
         }
        );
    }


    /**
     * Derived from the latest scan data when in range: 0 maps to UNLATCHED, 1 to LATCHED and any
     * other value, such as 2, to IN_RANGE. Out of range, a non-null MAC address still yields
     * IN_RANGE, and only a null MAC gives UNKNOWN.
     */
    @Override
    public LockState getLockState() {
        if (isInRange()) {
            switch (getScanData().getLockState()) {
                case 0:
                    return LockState.UNLATCHED;
                case 1:
                    return LockState.LATCHED;
                default:
                    return LockState.IN_RANGE;
            }
        } else if (getMacAddress() != null) {
            return LockState.IN_RANGE;
        }
        return LockState.UNKNOWN;
    }
}
