/*
 * Exception for an AFI busy error, built from the AFI error code alone.
 */
package com.welviro.dmi.exceptions;

public class AfiBusyException extends AfiException {

    protected AfiBusyException(int afiError) {
        super(afiError);
    }
}
