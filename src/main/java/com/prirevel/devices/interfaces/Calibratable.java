package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;

/**
 * A lock whose locked and unlocked positions are taught by hand or found by itself.
 */
public interface Calibratable {
    void setCalibrationPointUnlocked(DanaDevice.Continuation continuation);

    void setCalibrationPointLocked(DanaDevice.Continuation continuation);

    void autoCalibrate(DanaDevice.Continuation continuation);
}
