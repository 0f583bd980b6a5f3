/*
 * Exception for a DMI busy status, built from the DMI status code alone.
 */
package com.welviro.dmi.exceptions;

public class DmiBusyException extends DmiException {

    protected DmiBusyException(int dmiStatus) {
        super(dmiStatus);
    }
}
