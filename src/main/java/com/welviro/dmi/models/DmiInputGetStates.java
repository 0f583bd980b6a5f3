/*
 * Result of reading input states: the DMI status held by DmiStatus plus a map from each InputID to
 * its IOValue, kept as the same map object the caller passed in.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.Map;

public class DmiInputGetStates extends DmiStatus {

    private final Map<Dmi_AfiClient_UMV3.InputID, Dmi_AfiClient_UMV3.IOValue> inputStates;

    public DmiInputGetStates(int status, Map<Dmi_AfiClient_UMV3.InputID, Dmi_AfiClient_UMV3.IOValue> inputStates) {
        super(status);
        this.inputStates = inputStates;
    }

    public Map<Dmi_AfiClient_UMV3.InputID, Dmi_AfiClient_UMV3.IOValue> getInputStates() {
        return inputStates;
    }
}
