/*
 * Exception for an AFI certificate error, built from the AFI error code and a message.
 */
package com.welviro.dmi.exceptions;

public class AfiCertificateException extends AfiException {

    protected AfiCertificateException(int afiError, String message) {
        super(afiError, message);
    }
}
