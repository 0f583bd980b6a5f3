/*
 * Turns an AFI status integer into an exception whose class tells the caller what kind of AFI
 * failure occurred. Each instance passes DMI status 18 to its parent and keeps the raw AFI code in
 * afiError.
 */
package com.welviro.dmi.exceptions;

public class AfiException extends DmiException{

    private int afiError;
    public int getAfiError() {
        return afiError;
    }
    protected AfiException( int afiError) {
        // Status 18 matches the DMI case that asks the AFI layer for the real error.
        super(18);
        this.afiError = afiError;
    }
    protected AfiException( int afiError, String message) {
        super(18, message +  ", afi error: " + afiError);
        this.afiError = afiError;
    }
    /**
     * Returns null for codes 7 and 10, so callers must null-check the result. Any unlisted code
     * falls back to a plain AfiException that carries the code.
     */
    public static AfiException getExceptionFromAfiStatusInteger(int afiStatus){

        switch (afiStatus) {

            // these statuses are not treated as errors
            case 7:
                return null;
            case 10:
                return null;
            case 64:
                return new AfiNotEnoughPermissionsException(afiStatus);
            case 65:
                return new AfiNotEnoughPermissionsException(afiStatus);

            case 105:
                return new AfiNotEnoughPermissionsException(afiStatus);

            case 94:
                return new AfiNotEnoughPermissionsException(afiStatus);
            case 95:
                return new AfiNotEnoughPermissionsException(afiStatus);

            case 108:
                return new AfiCertificateException(afiStatus, "provisioning certificate error, device was enrolled on another host");
            case 5:
                return new AfiBusyException(afiStatus);
            default:
                return new AfiException(afiStatus);
        }
    }
}
