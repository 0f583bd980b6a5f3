package com.prirevel.devices.models;

import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM.MWMResult;

import java.util.Arrays;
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

    @Override
    protected Map<LockSetting, Integer> settingsOf(MWMResult result) {
        return result.getUMV2Settings();
    }
}
