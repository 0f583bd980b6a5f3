package com.welviro.dmi.models;

import java.util.Map;

public class PinCodeSettings extends DmiStatus {

    private final Map<PinCodeSetting, Integer> pinCodeSettings;

    public PinCodeSettings(int status, Map<PinCodeSetting, Integer> pinCodeSettings) {
        super(status);
        this.pinCodeSettings = pinCodeSettings;
    }

    public Map<PinCodeSetting, Integer> getPinCodeSettings() {
        return pinCodeSettings;
    }

    /**
     * The ordinal of each setting is its wire tag, so `none` holds ordinal 0.
     */
    public enum PinCodeSetting {
        none,
        PIN_CODE_SETTING_STATUS,
        PIN_CODE_SETTING_EASY_LOCK
    }
}
