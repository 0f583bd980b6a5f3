/*
 * Forwards each call to the Dmi singleton with the caller's continuation and returns Dmi's int
 * result unchanged. The class keeps no state, so the session must already be opened through
 * Dmi_AfiClient.connect.
 */
package com.welviro.dmi;

/**
 * Device calls: identify, device information, DFU mode and the extension module's network state.
 */
public class Dmi_AfiClient_Device extends Dmi_AfiClient {

    public static int identify(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().identify(continuation);
    }

    public static int enableDfuModeWithContinuation(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().enableDfuMode(continuation);
    }

    public static int extensionModuleInitiateSetNetworkState(int networkState, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().extensionModuleInitiateSetNetworkState(networkState, continuation);
    }

    public static int getDeviceInformation(Dmi.BasicDeviceInformationContinuation continuation) {
        return Dmi.getInstance().deviceGetInformation(continuation);
    }
}
