/*
 * Exception for a DMI network failure, built from the DMI status code and a message.
 */
package com.welviro.dmi.exceptions;

public class DmiNetworkException extends DmiException {

    protected DmiNetworkException(int dmiStatus, String message) {
        super(dmiStatus, message);
    }
}
