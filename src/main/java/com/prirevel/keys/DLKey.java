/*
 * Base for lock keys built from a server JSON string plus a device id, alias and key type.
 * Subclasses read that JSON through the protected helpers, which re-parse the whole string on each
 * call and turn a missing field into null or -1 instead of an exception. getInstance picks the
 * subclass from the type, with V1 and V2 sharing one class and V3 another. The static checks
 * classify a firmware version string as old or really old by searching it for known version tags.
 */
package com.prirevel.keys;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DLKey implements Parcelable {
    /**
     * oldMCU treats a version as old if it matches a tag here or in the really-old list;
     * reallyOldMCU uses only the really-old list.
     */
    private static String[] oldFirmWareVersions = {"v2.1.5", "v2.1.4"};
    private static String[] reallyOldFirmWareVersions = {"v2.1.3", "v2.1.2", "v2.1.1", "v2.1.0", "v2.0.15"};
    protected String deviceId;
    protected String alias;
    protected String json;
    protected DLKeyType dlKeyType;

    protected DLKey(String json, String id, String alias, DLKeyType dlKeyType) {
        this.json = json;
        this.deviceId = id;
        this.alias = alias;
        this.dlKeyType = dlKeyType;
    }

    public abstract byte[] getAdvertisementDecryptionKey();
    public abstract boolean canAutoCalibrate();
    public abstract int getUserTypeExternal();

    public String toString() {
        return "DLKey " + this.alias + ", type: " + this.dlKeyType + ", id: " + this.deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getAlias() {
        return this.alias;
    }

    public DLKey.DLKeyType getType() {
        return this.dlKeyType;
    }

    public abstract DLUserPermission getPermissions();

    /**
     * V1 and V2 both become DLV2Key keeping the given type, V3 becomes DLV3Key; a null type throws
     * NullPointerException at the first equals.
     */
    public static DLKey getInstance(String json, String id, String alias, DLKey.DLKeyType dlKeyType) {
        if (!dlKeyType.equals(DLKeyType.V2) && !dlKeyType.equals(DLKeyType.V1)) {
            return dlKeyType.equals(DLKeyType.V3) ? new DLV3Key(json, id, alias, dlKeyType) : null;
        } else {
            return new DLV2Key(json, id, alias, dlKeyType);
        }
    }

    public String getJsonObjectAsString() {
        return this.json;
    }

    /**
     * A missing name or unparsable JSON prints the stack trace and returns null, so callers must
     * check the result before reading from it.
     */
    protected JSONObject getJsonObject(String name) {
        try {
            return (new JSONObject(this.getJsonObjectAsString())).getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected String getJsonString(String name) {
        try {
            return (new JSONObject(this.getJsonObjectAsString())).getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * -1 marks a missing or non-numeric field, which reads as not granted in the subclasses'
     * greater-than-zero flag checks.
     */
    protected int getJsonInt(String name) {
        try {
            return (new JSONObject(this.getJsonObjectAsString())).getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Null or empty counts as old. Example: "v2.1.4" is in the old list and returns true; "v2.1.3"
     * falls through to reallyOldMCU and also returns true; "v2.1.6" returns false.
     */
    public static boolean oldMCU(String mcuVersion) {
        if (mcuVersion != null && !mcuVersion.isEmpty()) {
            String[] versions = oldFirmWareVersions;

            for (String oldMCUVersion : versions) {
                if (matchesVersion(mcuVersion, oldMCUVersion)) {
                    return true;
                }
            }

            return reallyOldMCU(mcuVersion);
        } else {
            return true;
        }
    }

    protected static boolean reallyOldMCU(String mcuVersion) {
        if (mcuVersion != null && !mcuVersion.isEmpty()) {
            String[] versions = reallyOldFirmWareVersions;

            for (String oldMCUVersion : versions) {
                if (matchesVersion(mcuVersion, oldMCUVersion)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Matches the tag anywhere in the string but rejects a match followed by a digit, trying each
     * later occurrence from i + 1. Example: in "v2.1.15" the tag "v2.1.1" ends before '5', so it
     * fails and no further occurrence exists; "fw v2.1.1-b" matches.
     */
    private static boolean matchesVersion(String mcuVersion, String version) {
        int i = mcuVersion.indexOf(version);
        while (i >= 0) {
            int end = i + version.length();
            if (end >= mcuVersion.length() || !Character.isDigit(mcuVersion.charAt(end))) {
                return true;
            }
            i = mcuVersion.indexOf(version, i + 1);
        }
        return false;
    }

    public enum DLKeyType {
        V2,
        V3,
        V1;

        /**
         * Maps by declaration order, so V2 is 0, V3 is 1 and V1 is 2; any other int gives null.
         * Parcels store these ordinals, so reordering the constants changes what restored keys
         * become.
         */
        public static DLKeyType enumFromInt(int value) {
            return V1.ordinal() == value ? V1 : (V2.ordinal() == value ? V2 : (V3.ordinal() == value ? V3 : null));
        }
    }
}
