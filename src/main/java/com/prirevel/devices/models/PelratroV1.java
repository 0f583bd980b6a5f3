/*
 * Describes one MWM lock model by the six settings it accepts, and passes saving settings and then
 * operating straight through to MWMLock.
 */
package com.prirevel.devices.models;

import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PelratroV1 extends MWMLock implements SettingsOperationTestable {

    PelratroV1(DLV2Key key) {
        super(key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries; a new
        // list is built on each call.
        return Arrays.asList(
                LockSetting.DIRECTION,
                LockSetting.SPEED,
                LockSetting.DEGREES,
                LockSetting.BRAKE_AND_GO_BACK,
                LockSetting.AUTO_LOCK_TIMER,
                LockSetting.SOUND
        );
    }

    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, DanaDevice.Continuation continuation) {
        super.saveSettingsAndOperate(settings, continuation);
    }
}
