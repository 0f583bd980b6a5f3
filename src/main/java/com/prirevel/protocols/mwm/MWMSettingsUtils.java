/*
 * Supplies the byte for each lock setting when a settings packet is built: a value present in the
 * map is narrowed to a byte, otherwise a fixed per-setting default is used. The parameter id is
 * always 0x00.
 */
package com.prirevel.protocols.mwm;

import com.prirevel.devices.models.settings.LockSetting;

import java.util.Map;

public class MWMSettingsUtils {

    public static byte getMWMSettingsByteOrDefault(LockSetting setting, Map<LockSetting, Integer> map) {
        if (map.containsKey(setting)) {
            // byteValue keeps only the low 8 bits, so 300 becomes 44; a key mapped to null throws
            // when unboxed.
            return map.get(setting).byteValue();
        } else {
            return defaultMWMByte(setting);
        }
    }

    private static byte defaultMWMByte(LockSetting setting) {
        // Defaults are 3 for SPEED and the three TIME_ACTIVE settings, 9 for DEGREES and 1 for
        // SOUND; every other setting, listed or not, gets 0.
        switch (setting) {
            case DIRECTION:
                return 0x00;
            case SPEED:
                return 0x03;
            case DEGREES:
                return 0x09;
            case AUTO_LOCK_TIMER:
                return 0x00;
            case SOUND:
                return 0x01;
            case TWIST_ASSIST:
                return 0x00;
            case BRAKE_AND_GO_BACK:
                return 0x00;
            case BLOCKED_TO_BLOCKED:
                return 0x00;
            case UMV2_MODE:
                return 0x00;
            case VOUT_TIME_DELAY:
                return 0x00;
            case VOUT_TIME_ACTIVE:
                return 0x03;
            case RELAY_1_TIME_DELAY:
                return 0x00;
            case RELAY_1_TIME_ACTIVE:
                return 0x03;
            case RELAY_2_TIME_DELAY:
                return 0x00;
            case RELAY_2_TIME_ACTIVE:
                return 0x03;
            default:
                return 0x00;
        }
    }

    public static byte getMWMLockSettingsParameterId(Map<LockSetting, Integer> paramsMap) {
        // paramsMap is never read, so an empty or null map also returns 0x00.
        return 0x00; // The parameter ID is 0x00 regardless of the settings
    }
}
