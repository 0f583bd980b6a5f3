package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;

import java.util.List;
import java.util.Map;

public interface ConfigurableDevice {
    /**
     * The settings this device model has.
     */
    List<LockSetting> getValidLockSettings();

    /**
     * Reads the given settings from the device; the continuation gets those it reported.
     */
    void getLockSettings(List<LockSetting> settings, DanaDevice.SettingsContinuation continuation);

    void saveLockSettings(Map<LockSetting, Integer> settings, DanaDevice.Continuation continuation);
}
