package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;

/**
 * A device that can make itself known (sound or light) on request.
 */
public interface IdentifiableDevice {
    void identify(DanaDevice.Continuation continuation);
}
