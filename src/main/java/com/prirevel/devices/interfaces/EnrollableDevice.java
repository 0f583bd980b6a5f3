package com.prirevel.devices.interfaces;

import android.content.Context;

import com.prirevel.devices.models.DanaDevice;

/**
 * A scanned device that can be added to the user's account under an alias.
 */
public interface EnrollableDevice {
    void enrollDevice(Context context, String alias, DanaDevice.Continuation continuation);

    /**
     * Like enrollDevice, but the connection stays open afterwards.
     */
    void enrollDeviceWODisconnect(Context context, String alias, DanaDevice.Continuation continuation);
}
