/*
 * Result of a pin code information call: the DMI status plus three limits, the most pin codes, the
 * digits per pin code and the most identifiers, all fixed when the object is built and only
 * readable afterwards.
 */
package com.welviro.dmi.models;

public class PinCodeInformation extends DmiStatus {

    private final int maxPinCodes;
    private final int digitsPerPincode;
    private final int maxIdentifiers;

    public PinCodeInformation(int status, int maxPinCodes, int digitsPerPincode, int maxIdentifiers) {
        super(status);
        this.maxPinCodes = maxPinCodes;
        this.digitsPerPincode = digitsPerPincode;
        this.maxIdentifiers = maxIdentifiers;
    }

    public int getMaxPinCodes() {
        return maxPinCodes;
    }

    public int getDigitsPerPincode() {
        return digitsPerPincode;
    }

    public int getMaxIdentifiers() {
        return maxIdentifiers;
    }
}
