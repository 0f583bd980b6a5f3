package com.gallanor.danalockde

import android.content.Context
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the keys stored under "userkeys" in "myprefs": the value is decrypted with the key derived
 * from dana_blue, like every other reader, and the V2 "PLCIRS" and V3 "keys" arrays are parsed.
 * Keys of the paywall placeholder "BLOCKEDLOCK" are left out, as on every path that fills mKeys.
 */
object AppGlobal {

    fun getKeys(context: Context): Collection<DLKey> {
        val keys = ArrayList<DLKey>()
        val stored = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userkeys", "")
        if (stored.isNullOrEmpty()) return keys

        val refdrive: String = context.resources.getString(R.string.dana_blue).reversed()
        val part1 = refdrive.removeRange(0, 5)
        val part2 = part1.removeRange(0, 5)
        val part3 = part1.removeRange(5, part1.length)
        val secretKeys = AesCbcWithIntegrity.keys("LnzPr" + part3.reversed() + part2)
        val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(stored), secretKeys)

        val parsed = ArrayList<DLKey>()
        try {
            parsed.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(plainText).getJSONArray("PLCIRS")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            parsed.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(plainText).getJSONArray("keys")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        for (key in parsed) {
            if (key.deviceId.uppercase() != "BLOCKEDLOCK") {
                keys.add(key)
            }
        }
        return keys
    }
}
