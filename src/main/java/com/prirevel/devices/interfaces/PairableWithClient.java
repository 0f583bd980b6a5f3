/*
 * Asynchronously reads and sets the device paired with a client; each call returns a jdeferred
 * Promise that fails with a DmiException.
 */
package com.prirevel.devices.interfaces;

import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public interface PairableWithClient {
    Promise<DevicePairing, DmiException, Void> getPairedDevice();
    Promise<DmiStatus, DmiException, Void> setPairedDevice(Dmi_SerialNumber did);
}
