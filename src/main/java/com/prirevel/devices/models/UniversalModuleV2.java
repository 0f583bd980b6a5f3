package com.prirevel.devices.models;

import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;
import com.prirevel.protocols.mwm.MWM.MWMResult;
import com.prirevel.protocols.mwm.MWM.MWMResultContinuation;
import com.prirevel.protocols.mwm.MWM.MWMStackRuntimeException;
import com.prirevel.utils.MLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Universal module version 2 (design id 12): a voltage output and two relays, each with a delay
 * and an active time, and the module's mode.
 * Lock and unlock operate the module as they do a lock.
 */
public class UniversalModuleV2 extends MWMLock {

    UniversalModuleV2(DLV2Key key) {
        super(key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        return Arrays.asList(
                LockSetting.UMV2_MODE,
                LockSetting.VOUT_TIME_DELAY,
                LockSetting.VOUT_TIME_ACTIVE,
                LockSetting.RELAY_1_TIME_DELAY,
                LockSetting.RELAY_1_TIME_ACTIVE,
                LockSetting.RELAY_2_TIME_DELAY,
                LockSetting.RELAY_2_TIME_ACTIVE
        );
    }

    /**
     * As MWMLock.getLockSettings, but the settings reply is read in this module's layout.
     */
    @Override
    public void getLockSettings(final List<LockSetting> settings, final SettingsContinuation continuation) {
        continuationsStack.pushCallback(continuation);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.getLockSettings(new MWMResultContinuation() {
                        @Override
                        public void callback(MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getLockSettings");

                                broadcastEvent(LockEvent.GotSettings, getDeviceId());

                                currentSetting = result.getUMV2Settings();
                                Map<LockSetting, Integer> intersection = new HashMap<>(currentSetting);
                                intersection.keySet().retainAll(settings);

                                MLog.i("callback from MWM.getLockSettings, currentSetting: ", currentSetting, ", intersection: ", intersection);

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
}
