/*
 * Key for V1 and V2 locks whose fields all sit in one flat JSON object. The advertising key is
 * Base64-decoded once at construction, while permissions, mcu version and other values are re-read
 * from the JSON on each call. parseJson2DLKeysList turns a server array into keys, choosing V1 for
 * really old mcu versions and V2 otherwise. For parceling, the JSON, id and alias are joined with
 * "::" into one string followed by the type ordinal, and both CREATOR and the Parcel constructor
 * split them back.
 */
package com.prirevel.keys;

import com.prirevel.utils.MLog;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLV2Key extends DLKey {
    private byte[] advertisementKey;

    DLV2Key(String json, String id, String alias, DLKeyType dlKeyType) {
        super(json, id, alias, dlKeyType);
        this.setAdvertisementKey();
    }

    /**
     * Called from every constructor so the decoded key is cached instead of being decoded on each
     * get.
     */
    private void setAdvertisementKey() {
        this.advertisementKey = Base64.decode(super.getJsonString("advertisingkey"), 0);
    }

    /**
     * can_delete, can_share and can_remote grant when above zero; configure and log test bits 4
     * and 32 of one permissions int. Example: permissions 36 grants both, 4 only configure. A
     * missing permissions field gives -1, whose bits are all set, so both then return true.
     */
    public DLUserPermission getPermissions() {
        return new DLUserPermission() {
            public boolean getCanDelete() {
                return DLV2Key.this.getJsonInt("can_delete") > 0;
            }

            public boolean canShare() {
                return DLV2Key.this.getJsonInt("can_share") > 0;
            }

            public boolean canLockConfigure() {
                return (DLV2Key.this.getJsonInt("permissions") & 4) > 0;
            }

            public boolean canSeeLog() {
                return (DLV2Key.this.getJsonInt("permissions") & 32) > 0;
            }

            public boolean canRemoteOperate() {
                return DLV2Key.this.getJsonInt("can_remote") > 0;
            }
        };
    }

    public byte[] getAdvertisementDecryptionKey() {
        return this.advertisementKey;
    }

    /**
     * Allowed unless the mcu version is in the really-old list; a missing mcu reads as null, which
     * counts as really old and gives false.
     */
    public boolean canAutoCalibrate() {
        return !reallyOldMCU(this.getMCU());
    }

    public int getUserTypeExternal() {
        return super.getJsonInt("external_type");
    }

    public String getPLEK() {
        return super.getJsonString("PLEK");
    }

    public byte[] getPLEKBytes() {
        return Base64.decode(this.getPLEK(), 0);
    }

    public byte[] getPayloadBytes() {
        return Base64.decode(this.getPayload(), 0);
    }

    public String getPayload() {
        return super.getJsonString("payload");
    }

    public String getMCU() {
        return super.getJsonString("mcu");
    }

    public int getDesignid() {
        return super.getJsonInt("designid");
    }

    /**
     * An entry missing mac, alias or mcu throws JSONException and is skipped with a stack trace,
     * so the list can be shorter than the array.
     */
    public static Collection<? extends DLKey> parseJson2DLKeysList(JSONArray dlV2SKeysAray) {
        List<DLKey> dlKeyList = new ArrayList();

        for (int i = 0; i < dlV2SKeysAray.length(); ++i) {
            try {
                JSONObject dlKeyObject = dlV2SKeysAray.getJSONObject(i);
                DLKey dlKey = new DLV2Key(dlKeyObject.toString(), dlKeyObject.getString("mac"), dlKeyObject.getString("alias"), reallyOldMCU(dlKeyObject.getString("mcu")) ? DLKeyType.V1 : DLKeyType.V2);
                MLog.i("2dlKey mac: ", dlKey.deviceId);
                dlKeyList.add(dlKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dlKeyList;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Readers split on "::" and take parts 0, 1 and 2, so the fields come back intact only if
        // none of them contains "::".
        dest.writeString(json + "::" + this.getDeviceId() + "::" + this.getAlias());
        dest.writeInt(dlKeyType.ordinal());
    }

    public static final Creator<DLV2Key> CREATOR = new Creator<DLV2Key>() {
        public DLV2Key createFromParcel(Parcel source) {
            if (source == null) return null;
            // json, device id and alias are packed into one string, followed by the key type ordinal
            String data = source.readString();
            // Returns null when fewer than three parts are found; the type int is read only when
            // the key is built.
            return data != null && data.split("::").length > 2 ? new DLV2Key(data.split("::")[0], data.split("::")[1], data.split("::")[2], DLKeyType.enumFromInt(source.readInt())) : null;
        }

        public DLV2Key[] newArray(int size) {
            return new DLV2Key[size];
        }
    };

    /**
     * Reads the same layout as writeToParcel but, unlike CREATOR, does not check the part count
     * before indexing.
     */
    public DLV2Key(Parcel source) {
        this(source.readString().split("::"), source.readInt());
    }

    private DLV2Key(String[] parts, int type) {
        super(parts[0], parts[1], parts[2], DLKeyType.enumFromInt(type));
        this.setAdvertisementKey();
    }
}
