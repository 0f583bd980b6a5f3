package com.welviro.dmi.models;

/**
 * The bytes a device returns when it is disenrolled.
 */
public class DmiDisenrollmentToken extends DmiStatus {

    private final byte[] token;

    public DmiDisenrollmentToken(int status, byte[] token) {
        super(status);
        this.token = token;
    }

    public byte[] getToken() {
        return token;
    }
}
