/*
 * Key for V3 locks whose JSON nests data under user and product objects, with the advertising key
 * Base64-decoded at construction and the login token kept as a Base64 string. Permissions, product
 * and firmware details are exposed through anonymous views whose getters re-read the JSON on each
 * call and fall back to false or null on a missing field. parseJson3DLKeysList builds keys from a
 * server array, getInstance(LoginToken) hands over to the login-token subclass, and parceling uses
 * the same "::"-joined layout as the V2 key.
 */
package com.prirevel.keys;

import com.prirevel.utils.MLog;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.pelratro.webservices.danaserver.model.LoginToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLV3Key extends DLKey {

    /**
     * Protected so the login-token subclass can overwrite it with the token's broadcast key after
     * this class's constructor has decoded the JSON value.
     */
    protected byte[] advertising_key;

    DLV3Key(String json, String id, String alias, DLKeyType dlKeyType) {
        super(json, id, alias, dlKeyType);
        this.setAdvertisementDecryptionKey();
    }

    /**
     * Returns a DLV3LoginToken, whose identity and keys come from the token object rather than
     * from key JSON.
     */
    public static DLV3Key getInstance(LoginToken loginToken) {
        return DLV3LoginToken.getInstance(loginToken);
    }

    private void setAdvertisementDecryptionKey() {
        this.advertising_key = Base64.decode(super.getJsonString("advertising_key"), 0);
    }

    /**
     * Each check parses the JSON, reads an int from the user object and treats a value above zero
     * as granted; a JSONException from a missing field gives false.
     */
    public DLUserPermission getPermissions() {
        return new DLUserPermission() {
            public boolean getCanDelete() {
                try {
                    return DLV3Key.super.getJsonObject("user").getInt("can_delete") > 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            public boolean canShare() {
                try {
                    return DLV3Key.super.getJsonObject("user").getInt("can_share") > 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            public boolean canLockConfigure() {
                try {
                    return DLV3Key.super.getJsonObject("user").getInt("can_share") > 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            public boolean canSeeLog() {
                try {
                    return DLV3Key.super.getJsonObject("user").getInt("can_share") > 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            public boolean canRemoteOperate() {
                try {
                    return DLV3Key.super.getJsonObject("user").getInt("can_remote") > 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    public byte[] getAdvertisementDecryptionKey() {
        return this.advertising_key;
    }

    public boolean canAutoCalibrate() {
        // True only when the product type equals "pelratro", ignoring case, and the configure
        // permission is granted.
        return this.getProduct().getType().equalsIgnoreCase("pelratro") && this.getPermissions().canLockConfigure();
    }

    /**
     * Reads user.external.source; a JSONException from a missing field at either nested level
     * gives 0.
     */
    public int getUserTypeExternal() {
        try {
            return super.getJsonObject("user").getJSONObject("external").getInt("source");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Every entry becomes V3 with serial_number as device id and name as alias; entries missing
     * either field are skipped with a stack trace.
     */
    public static Collection<? extends DLKey> parseJson3DLKeysList(JSONArray dlV3SKeysAray) {
        List<DLKey> dlKeyList = new ArrayList();

        for (int i = 0; i < dlV3SKeysAray.length(); ++i) {
            try {
                JSONObject dlKeyObject = dlV3SKeysAray.getJSONObject(i);
                DLKey dlKey = new DLV3Key(dlKeyObject.toString(), dlKeyObject.getString("serial_number"), dlKeyObject.getString("name"), DLKeyType.V3);
                MLog.i("3dlKey id: ", dlKey.deviceId);
                dlKeyList.add(dlKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dlKeyList;
    }

    private String getLoginToken() {
        return super.getJsonString("login_token");
    }

    /**
     * Decodes the login_token field afresh on each call using Base64 DEFAULT flags.
     */
    public byte[] getLoginTokenBytes() {
        return Base64.decode(this.getLoginToken(), 0);
    }

    /**
     * Checks each level with has before reading, so an absent product, firmware or updates gives
     * false, and a non-boolean updates is caught and also gives false.
     */
    public boolean hasFirmwareUpdates() {
        JSONObject product = getJsonObject("product");
        if (product != null && product.has("firmware")) {
            try {
                JSONObject firmware = product.getJSONObject("firmware");
                if (firmware != null && firmware.has("updates")) {
                    return firmware.getBoolean("updates");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Same layout as the V2 key: readers split on "::" and need all three fields free of it.
        dest.writeString(json + "::" + this.getDeviceId() + "::" + this.getAlias());
        dest.writeInt(dlKeyType.ordinal());
    }

    public static final Creator<DLV3Key> CREATOR = new Creator<DLV3Key>() {
        public DLV3Key createFromParcel(Parcel source) {
            if (source == null) return null;
            // json, device id and alias are packed into one string, followed by the key type ordinal
            String data = source.readString();
            return data != null && data.split("::").length > 2 ? new DLV3Key(data.split("::")[0], data.split("::")[1], data.split("::")[2], DLKeyType.enumFromInt(source.readInt())) : null;
        }

        public DLV3Key[] newArray(int size) {
            return new DLV3Key[size];
        }
    };

    /**
     * Like the V2 Parcel constructor, indexes parts 0 to 2 without checking how many the split
     * produced.
     */
    public DLV3Key(Parcel source) {
        this(source.readString().split("::"), source.readInt());
    }

    private DLV3Key(String[] parts, int type) {
        super(parts[0], parts[1], parts[2], DLKeyType.enumFromInt(type));
        this.setAdvertisementDecryptionKey();
    }

    public interface Firmware {
        String getFirmware_version();

        String getVariation();

        String getPcb_version();

        boolean hasUpdates();
    }

    public interface Product {
        String getName();

        String getType();

        DLV3Key.Firmware getFirmware();
    }

    /**
     * The view holds no data of its own; every getter re-reads product from this key's JSON,
     * returning null when a string field is missing.
     */
    public Product getProduct() {
        return new Product() {
            public String getName() {
                try {
                    return DLV3Key.this.getJsonObject("product").getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public String getType() {
                try {
                    return DLV3Key.this.getJsonObject("product").getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Each firmware getter reads product.firmware afresh; a missing string gives null and
            // a missing updates flag gives false.
            public DLV3Key.Firmware getFirmware() {
                return new DLV3Key.Firmware() {
                    public String getFirmware_version() {
                        try {
                            return  DLV3Key.this.getJsonObject("product").getJSONObject("firmware").getString("firmware_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public String getVariation() {
                        try {
                            return  DLV3Key.this.getJsonObject("product").getJSONObject("firmware").getString("variation");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public String getPcb_version() {
                        try {
                            return  DLV3Key.this.getJsonObject("product").getJSONObject("firmware").getString("pcb_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    public boolean hasUpdates() {
                        try {
                            return  DLV3Key.this.getJsonObject("product").getJSONObject("firmware").getBoolean("updates");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                };
            }
        };
    }
}
