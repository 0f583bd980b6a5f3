package com.prirevel.devices.models;

import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Version 2 lock (design ids 9 and 10). Its settings reply also carries twist assist and
 * blocked-to-blocked, which the app may edit besides the version 1 settings.
 */
public class PelratroV2 extends MWMLock implements SettingsOperationTestable {

    PelratroV2(DLV2Key key) {
        super(key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        return Arrays.asList(
                LockSetting.DIRECTION,
                LockSetting.SPEED,
                LockSetting.DEGREES,
                LockSetting.BRAKE_AND_GO_BACK,
                LockSetting.AUTO_LOCK_TIMER,
                LockSetting.SOUND,
                LockSetting.TWIST_ASSIST,
                LockSetting.BLOCKED_TO_BLOCKED
        );
    }

    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, DanaDevice.Continuation continuation) {
        super.saveSettingsAndOperate(settings, continuation);
    }
}
