/*
 * Stand-in for a V3 device's DFU bootloader (part of stubs/devices, not of the app): after the app
 * put the device in DFU mode it restarts into its bootloader, which advertises under the name
 * "DfuDanaDevice" at the device's address plus one, as Nordic's buttonless DFU does. It only
 * advertises; the image transfer itself is the DFU library's (not stood in for).
 */
package com.gallanor.stubs.devices;

public class DfuBootloaderStandIn extends StandInDevice {

    public DfuBootloaderStandIn(String deviceMac) {
        super(String.format("%012X", Long.parseLong(deviceMac.replace(":", ""), 16) + 1)
                .replaceAll("(..)(?!$)", "$1:"), "DfuDanaDevice");
    }

    @Override
    protected byte[] manufacturerData() {
        return null;
    }
}
