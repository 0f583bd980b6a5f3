package com.prirevel.devices.models;

import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM.MWMResult;

import java.util.Arrays;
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

    @Override
    protected Map<LockSetting, Integer> settingsOf(MWMResult result) {
        return result.getUMV1Settings();
    }
}
