/*
 * The DMI status plus the list of PinCode entries, kept as the list passed in.
 */
package com.welviro.dmi.models;

import java.util.List;

public class PinCodes extends DmiStatus {

    private final List<PinCode> pinCodes;

    public PinCodes(int status, List<PinCode> pinCodes) {
        super(status);
        this.pinCodes = pinCodes;
    }

    public List<PinCode> getPinCodes() {
        return pinCodes;
    }
}
