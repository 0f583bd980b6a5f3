/*
 * Adapts a server login token to the V3 key API: identity, broadcast key, token blob and
 * permissions come from the LoginToken. The inherited JSON is only a fixed template that satisfies
 * the parent constructor. Rights are granted by case-insensitive name lookup in the token's
 * permission list. The whole token is parceled as Gson JSON and rebuilt through the same
 * constructor, so this class does not use the parent's "::" parcel layout.
 */
package com.prirevel.keys;

import android.os.Parcel;

import com.google.gson.Gson;
import com.prirevel.utils.MLog;
import com.pelratro.webservices.danaserver.model.LoginToken;
import com.pelratro.webservices.danaserver.model.LoginTokenMetadataPermissions;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DLV3LoginToken extends DLV3Key {
    private LoginToken mToken;
    /**
     * Read once in the constructor; hasPermission scans it on every permission check.
     */
    private final List<LoginTokenMetadataPermissions> permissions;

    /**
     * The parent decodes the template's advertising_key, which is then replaced by the token's
     * broadcast key; token, its device and metadata must be non-null or this throws
     * NullPointerException.
     */
    protected DLV3LoginToken(LoginToken token) {
        super(DLV3LoginToken.getSimpleJson("8bdLPF6mlxnr+i40zBtgRA=="), token.getDevice().getSerialNumber(), token.getDevice().getName(), DLKeyType.V3);
        mToken = token;
        permissions = token.getMetadata().getPermissions();
        this.advertising_key = token.getBroadcastKey();
    }

    public static DLV3LoginToken getInstance(LoginToken token) {
        return new DLV3LoginToken(token);
    }

    /**
     * The token itself is parceled, as JSON, so the restored key keeps its identity, keys and
     * permissions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(mToken));
    }

    public static final Creator<DLV3LoginToken> CREATOR = new Creator<DLV3LoginToken>() {
        public DLV3LoginToken createFromParcel(Parcel source) {
            return new DLV3LoginToken(new Gson().fromJson(source.readString(), LoginToken.class));
        }

        public DLV3LoginToken[] newArray(int size) {
            return new DLV3LoginToken[size];
        }
    };

    /**
     * Delete needs afi_disenroll; share, configure and log each accept afi_lock_configure or
     * afi_outputs_set_settings; remote operation needs afi_outputs_set_settings alone.
     */
    public DLUserPermission getPermissions() {
        return new DLUserPermission() {
            public boolean getCanDelete() {
                return hasPermission("afi_disenroll");
            }

            public boolean canShare() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            public boolean canLockConfigure() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            public boolean canSeeLog() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            public boolean canRemoteOperate() {
                return hasPermission("afi_outputs_set_settings");
            }
        };
    }

    /**
     * Linear scan that logs each name visited and stops at the first case-insensitive match; an
     * empty list grants nothing.
     */
    public boolean hasPermission(final String permissionName) {
        for (LoginTokenMetadataPermissions permission : permissions) {
            MLog.d("permission ", permission.getName());
            if (permission.getName().equalsIgnoreCase(permissionName)) return true;
        }
        return false;
    }

    /**
     * Needs afi_lock_configure alone, unlike canLockConfigure, which also accepts
     * afi_outputs_set_settings.
     */
    @Override
    public boolean canAutoCalibrate() {
        return hasPermission("afi_lock_configure");
    }

    public String toString() {
        return String.format(Locale.UK, "DLV3LoginToken %s, type: %s, id: %s", mToken.getDevice().getName(), mToken.getDevice().getDeviceType(), mToken.getDevice().getSerialNumber());
    }

    /**
     * Fixed to V3 regardless of the type passed to the parent.
     */
    public DLKeyType getType() {
        return DLKeyType.V3;
    }

    public String getJsonObjectAsString() {
        return super.getJsonObjectAsString();
    }

    /**
     * Name and type both report the device type. Firmware still reads the inherited template,
     * which has no product object, so getFirmwareJson returns null and every firmware getter gives
     * null or false.
     */
    public DLV3Key.Product getProduct() {
        return new DLV3Key.Product() {
            public String getName() {
                return mToken.getDevice().getDeviceType();
            }

            public String getType() {
                return mToken.getDevice().getDeviceType();
            }

            public Firmware getFirmware() {
                return new DLV3Key.Firmware() {
                    public String getFirmware_version() {
                        try {
                            JSONObject firmware = DLV3LoginToken.this.getFirmwareJson();
                            return firmware == null ? null : firmware.getString("firmware_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public String getVariation() {
                        try {
                            JSONObject firmware = DLV3LoginToken.this.getFirmwareJson();
                            return firmware == null ? null : firmware.getString("variation");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public String getPcb_version() {
                        try {
                            JSONObject firmware = DLV3LoginToken.this.getFirmwareJson();
                            return firmware == null ? null : firmware.getString("pcb_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public boolean hasUpdates() {
                        try {
                            JSONObject firmware = DLV3LoginToken.this.getFirmwareJson();
                            return firmware != null && firmware.getBoolean("updates");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                };
            }
        };
    }

    /**
     * Always false for token-based keys; no firmware data is consulted.
     */
    @Override
    public boolean hasFirmwareUpdates() {
        return false;
    }

    /**
     * Null when there is no product object; a product without firmware throws JSONException, which
     * each firmware getter catches.
     */
    private JSONObject getFirmwareJson() throws JSONException {
        JSONObject product = getJsonObject("product");
        return product == null ? null : product.getJSONObject("firmware");
    }

    /**
     * Returns the token's blob directly, not a Base64 decode of JSON as the parent does.
     */
    public byte[] getLoginTokenBytes() {
        return this.mToken.getBlob();
    }

    public byte[] getAdvertisementDecryptionKey() {
        return this.mToken.getBroadcastKey();
    }

    /**
     * Read from the token on each call rather than from the fields the parent constructor set;
     * getAlias does the same with the device name.
     */
    public String getDeviceId() {
        return this.mToken.getDevice().getSerialNumber();
    }

    public String getAlias() {
        return this.mToken.getDevice().getName();
    }

    /**
     * Places its only argument in advertising_key; serial_number and name in the template are
     * fixed, and the getters here report the token's device instead.
     */
    private static String getSimpleJson(String broadcast_key_base64encoded) {
        return String.format(
                "{  \n         \"serial_number\":\"9b:61:86:d5:76:8a\",\n         \"name\":\"V3 76:8a\",\n         \"advertising_key\":\"%s\",\n         \"data\":[  \n\n         ]\n      }",
                broadcast_key_base64encoded);
    }

    /**
     * Always 0, since the template has no user object to read the external source from.
     */
    @Override
    public int getUserTypeExternal() {
        return 0;
    }
}
