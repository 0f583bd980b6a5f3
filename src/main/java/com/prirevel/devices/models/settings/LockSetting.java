/*
 * Names every device setting the app edits across the lock and universal module models, and maps
 * the five that the V3 lock mechanism supports to and from AFI_LOCK_MECHANISM_SETTING.
 */
package com.prirevel.devices.models.settings;

import com.welviro.dmi.Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING;

public enum LockSetting {
    DIRECTION,
    SPEED,
    DEGREES,
    AUTO_LOCK_TIMER,
    SOUND,
    TWIST_ASSIST,
    BRAKE_AND_GO_BACK,
    BLOCKED_TO_BLOCKED,
    UMV2_MODE,
    VOUT_TIME_DELAY,
    VOUT_TIME_ACTIVE,
    RELAY_1_TIME_DELAY,
    RELAY_1_TIME_ACTIVE,
    RELAY_2_TIME_DELAY,
    RELAY_2_TIME_ACTIVE;

    // The V3 lock mechanism setting for a lock setting; `none` where the V3 lock has no such setting.
    public static AFI_LOCK_MECHANISM_SETTING getCorrespondingAfiLockMech(LockSetting setting) {
        // DIRECTION, DEGREES, SOUND and all universal module settings fall to the default branch.
        switch (setting) {
            case SPEED:
                return AFI_LOCK_MECHANISM_SETTING.SPEED;
            case AUTO_LOCK_TIMER:
                // AUTO_LOCK_TIMER and AUTO_LATCH are the one pair whose names differ;
                // getLockSettingFromAfi reverses it.
                return AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH;
            case BRAKE_AND_GO_BACK:
                return AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK;
            case TWIST_ASSIST:
                return AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST;
            case BLOCKED_TO_BLOCKED:
                return AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED;
            default:
                return AFI_LOCK_MECHANISM_SETTING.none;
        }
    }

    // The lock setting for a V3 lock mechanism setting; null for `none`.
    public static LockSetting getLockSettingFromAfi(AFI_LOCK_MECHANISM_SETTING setting) {
        // The inverse of getCorrespondingAfiLockMech for the five mapped settings, so SPEED mapped
        // there and back is SPEED; a null argument throws NullPointerException from the switch.
        switch (setting) {
            case SPEED:
                return SPEED;
            case AUTO_LATCH:
                return AUTO_LOCK_TIMER;
            case BRAKE_AND_GO_BACK:
                return BRAKE_AND_GO_BACK;
            case TWIST_ASSIST:
                return TWIST_ASSIST;
            case BLOCKED_TO_BLOCKED:
                return BLOCKED_TO_BLOCKED;
            default:
                return null;
        }
    }
}
