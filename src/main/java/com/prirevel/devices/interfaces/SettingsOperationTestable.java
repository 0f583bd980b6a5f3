package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;

import java.util.Map;

/**
 * A lock that can save settings and then run the lock once to try them.
 */
public interface SettingsOperationTestable {
    void saveSettingsAndOperate(Map<LockSetting, Integer> settings, DanaDevice.Continuation continuation);
}
