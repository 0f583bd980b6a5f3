/*
 * Result of reading output states: the DMI status held by DmiStatus plus a map from each OutputID
 * to its IOValue, kept as the same map object the caller passed in unchanged.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.Map;

public class DmiOutputGetStates extends DmiStatus {

    private final Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.IOValue> outputStates;

    public DmiOutputGetStates(int status, Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.IOValue> outputStates) {
        super(status);
        this.outputStates = outputStates;
    }

    public Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.IOValue> getOutputStates() {
        return outputStates;
    }
}
