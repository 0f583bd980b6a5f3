/*
 * Drives the lock mechanism: calibration of the locked and unlocked points, auto-calibration,
 * lock, unlock, and reading or writing mechanism settings. Each operation comes twice: once as a
 * jdeferred promise from Dmi_jdeferred, and once as a call on the Dmi singleton that takes a
 * continuation and returns an int. The continuation form of getSettings decodes the reply itself.
 * It wraps the caller's map continuation in an array continuation that turns the reply's TLVs into
 * setting-to-value pairs via AFI_LOCK_MECHANISM_SETTING.fromInt.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Lock extends Dmi_AfiClient {

    /**
     * These are static and shared, so they hold the continuations of the most recent
     * getSettings call.
     */
    static Dmi.BasicSettingsEnumMapContinuation enumMapContinuation;
    static Dmi.BasicArrayContinuation arrayContinuation;

    private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED = 1;
    /**
     * Left uninitialised, so the unlocked calibration point is sent as 0 while the locked one is
     * 1.
     */
    private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED;


    /**
     * Promise forms; the continuation overloads below issue the same requests through
     * Dmi.getInstance() and return its int result.
     */
    public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_LockedPosition() {
        return Dmi_jdeferred.setCalibrationPointJd(AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED);
    }

    public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_UnlockedPosition() {
        return Dmi_jdeferred.setCalibrationPointJd(AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED);
    }

    public static Promise<DmiStatus, DmiException, Void> autoCalibrate() {
        return Dmi_jdeferred.initiateAutoCalibrationJd();
    }

    public static Promise<DmiStatus, DmiException, Void> unlock(){
        return Dmi_jdeferred.unLockJd();
    }
    public static Promise<DmiStatus, DmiException, Void> lock(){
        return Dmi_jdeferred.lockJd();
    }

    public static Promise<DmiLockGetMechanismSettings, DmiException, Void> getSettings(Set<AFI_LOCK_MECHANISM_SETTING> settings) {
        return Dmi_jdeferred.getLockSettingsJd(settings);
    }

    public static Promise<DmiStatus, DmiException, Void> setSettings(Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        return Dmi_jdeferred.setLockSettingsjd(settings);
    }

    // Sets the calibration point for the locked position.
    public static int setCalibrationPoint_LockedPosition(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().setCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED, continuation);
    }

    // Sets a reference point for the unlocked position.
    public static int setCalibrationPoint_UnlockedPosition(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().setCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED, continuation);
    }

    // Performs an auto-calibration of the lock unit
    public static int autoCalibrate(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().initiateAutoCalibration(continuation);
    }

    // Unlocks the lock
    public static int unlock(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().unLock(continuation);
    }

    // Locks the lock
    public static int lock(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().lock(continuation);
    }

    /*
    Requests the given lock mechanism settings; the returned TLVs are handed to the
    continuation as a map of setting to value.
    */
    public static int getSettings(Set<AFI_LOCK_MECHANISM_SETTING> settings, final Dmi.BasicSettingsEnumMapContinuation enumMapContinuation) {
        DanaUtils.d("settings to get: ", settings);
        // The none entry is removed from the caller's own set, so the caller sees the set changed
        // after this call.
        settings.remove(AFI_LOCK_MECHANISM_SETTING.none);
        Dmi_AfiClient_Lock.enumMapContinuation = enumMapContinuation;

        arrayContinuation = new Dmi.BasicArrayContinuation(){

            @Override
            public void run(int statusCode, byte[] bytes) {
                DanaUtils.d("getSettings bytes returned: length: ", bytes.length, ", [ ", DanaUtils.byteArrayToHexString(bytes), " ]");
                Map<AFI_LOCK_MECHANISM_SETTING, Integer> afiLockMechanismSettingIntegerMap = new HashMap<>();
                // An empty reply skips decoding, and the continuation still runs, with an empty
                // map.
                if (bytes.length > 0) {
                    for (TLV lockSetting : new TLV(bytes)) {
                        // Tag 0 is dropped. Tags 1 to 5 map to their settings, while any higher
                        // tag maps to none, so several unknown tags share that key and the last
                        // one wins. Example: an entry with tag 0x02 and value 1 yields AUTO_LATCH
                        // -> 1.
                        if (lockSetting.tag > 0)
                            afiLockMechanismSettingIntegerMap.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.fromInt(lockSetting.tag), lockSetting.valueAsNumber());
                    }
                }
                // The call goes through the parameter, so the reply reaches this call's own
                // continuation.
                enumMapContinuation.run(statusCode, afiLockMechanismSettingIntegerMap);
            }
        };

        // Dmi receives the decoding wrapper, not the caller's continuation.
        return Dmi.getInstance().getLockSettings(settings, arrayContinuation);
    }

    // Sets the values for the current lock mechanism settings
    public static int setSettings(Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings, Dmi.BasicContinuation continuation) {
        DanaUtils.d("setSettings, settings: ", settings);
        return Dmi.getInstance().setLockSettings(settings, continuation);
    }

    /**
     * fromInt maps ids 1 to 5 to the constants whose ordinals are the same numbers, so none, at
     * ordinal 0, is also the fallback for any unknown id.
     */
    public enum AFI_LOCK_MECHANISM_SETTING {

        none,
        SPEED,
        AUTO_LATCH,
        BRAKE_AND_GO_BACK,
        TWIST_ASSIST,
        BLOCKED_TO_BLOCKED;

        /**
         * Returns a new mutable list of the five real settings in ordinal order, leaving out none.
         */
        public static List<AFI_LOCK_MECHANISM_SETTING> allSettings(){
            List<AFI_LOCK_MECHANISM_SETTING> settings = new ArrayList<>();
            settings.add(AFI_LOCK_MECHANISM_SETTING.SPEED);
            settings.add(AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH);
            settings.add(AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK);
            settings.add(AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST);
            settings.add(AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED);
            return settings;
        }



        public static AFI_LOCK_MECHANISM_SETTING fromInt(int id) {
            switch (id) {
                case 0x01:
                    return AFI_LOCK_MECHANISM_SETTING.SPEED;
                case 0x02:
                    return AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH;
                case 0x03:
                    return AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK;
                case 0x04:
                    return AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST;
                case 0x05:
                    return AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED;
            }
            return AFI_LOCK_MECHANISM_SETTING.none;
        }
    }


}
