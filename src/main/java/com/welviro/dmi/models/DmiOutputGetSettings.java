/*
 * Result of reading output settings: the DMI status held by DmiStatus plus a list of
 * UniversalOutputSetting entries, kept as the same list object the caller passed in.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.List;

public class DmiOutputGetSettings extends DmiStatus {

    private final List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputSettings;

    public DmiOutputGetSettings(int status, List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputSettings) {
        super(status);
        this.outputSettings = outputSettings;
    }

    public List<Dmi_AfiClient_UMV3.UniversalOutputSetting> getOutputSettings() {
        return outputSettings;
    }
}
