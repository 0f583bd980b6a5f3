/*
 * Lock and unlock each take a continuation to report when they are done, while getLockState
 * returns a value directly.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DLDevice;
import com.prirevel.devices.models.DanaDevice;

public interface LockableDevice {
    void lock(DanaDevice.Continuation continuation);

    void unlock(DanaDevice.Continuation continuation);

    DLDevice.LockState getLockState();
}
