package com.welviro.dmi.models;

/**
 * The DMI status a call completed with; the result models add what the call returned.
 */
public class DmiStatus {

    private final int status;

    public DmiStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
