/*
 * Result of reading lock mechanism settings: the DMI status held by DmiStatus plus a map from each
 * AFI_LOCK_MECHANISM_SETTING to its integer value, kept as the map object passed in.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Lock;

import java.util.Map;

public class DmiLockGetMechanismSettings extends DmiStatus {

    private final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings;

    public DmiLockGetMechanismSettings(int status, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        super(status);
        this.settings = settings;
    }

    public Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> getSettings() {
        return settings;
    }
}
