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
 * Universal module version 1 (design id 11): one relay, whose active time and sound are its settings.
 * Lock and unlock operate the module as they do a lock.
 */
public class UniversalModuleV1 extends MWMLock {

    UniversalModuleV1(DLV2Key key) {
        super(key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        return Arrays.asList(
                LockSetting.RELAY_1_TIME_ACTIVE,
                LockSetting.SOUND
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

                                currentSetting = result.getUMV1Settings();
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
