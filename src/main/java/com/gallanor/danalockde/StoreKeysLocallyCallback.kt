/*
 * Handles the server's reply to a device-ID check. On HTTP 200, each key of the returned JSON
 * object is treated as a blocked device ID. Those IDs are masked in the key JSON passed in as
 * keysString, MainActivity.mKeys is rebuilt from the V2 and V3 keys that remain, and the masked
 * JSON is encrypted and saved. The list is then refreshed and a warning is shown for the blocked
 * locks. Any other status, or a null response, passes keysString unchanged to
 * storekeyswithoutfilter, and a network failure posts StoreKeysFailureRunnable instead.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.AlertDialog
import android.content.Context
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class StoreKeysLocallyCallback(val activity: MainActivity, val showResponse: Boolean, val keysString: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread(Runnable {
            if (showResponse)
                activity.hideloading()
            // The body is read once here and reused by the parse below.
            val responseData = response?.body()?.string()
            if (response?.code() == 200) {
                var text = keysString
                // Used as a set: the keys are the uppercased blocked IDs and every value is empty,
                // so IDs that differ only in case count once.
                var lockstoblock : HashMap<String,String> = HashMap<String, String>()
                try {
                    val keysJson = JSONObject(responseData)
                    val it: Iterator<*> = keysJson.keys()
                    while (it.hasNext()) {
                        val n = it.next() as String
                        lockstoblock.put(n.uppercase(Locale.getDefault()), "")
                        // The case-insensitive replace rewrites every occurrence, so a key whose
                        // deviceId reads "aa:bb" becomes "BLOCKEDLOCK" when the response holds
                        // "AA:BB". An exception partway through keeps the replacements made so
                        // far.
                        text = text.replace(n, "BLOCKEDLOCK", true)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace();
                }
                // The two versions are parsed separately, so a missing or malformed "PLCIRS" or
                // "keys" array only drops that version's keys.
                val newKeys = ArrayList<DLKey>()
                try {
                    newKeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(text).getJSONArray("PLCIRS")))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                try {
                    newKeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(text).getJSONArray("keys")))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // mKeys is cleared only after parsing, so if both arrays fail it ends up empty.
                MainActivity.mKeys.clear()
                for (x in newKeys) {
                    val mac = x.deviceId.uppercase(Locale.getDefault())
                    // Masked keys are skipped, since their deviceId uppercases to the marker
                    // itself.
                    if (mac != "BLOCKEDLOCK")
                        MainActivity.mKeys.add(x)
                }
                val finkey=activity.resources.getString(R.string.dana_blue)
                var revfink=finkey.reversed()
                var firsthalf=revfink.removeRange(0,5)
                var secondhalf=firsthalf.removeRange(0,5)
                var firstpin=firsthalf.length
                var firsthalfshortend=firsthalf.removeRange(5,firstpin)
                // The whole masked text is encrypted, so blocked keys stay in the stored JSON
                // under the marker ID.
                val keysencrypted = AesCbcWithIntegrity.encrypt(text, AesCbcWithIntegrity.keys("LnzPr"+firsthalfshortend.reversed()+secondhalf)).toString()
                val sp = activity.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val ed = sp.edit()
                ed.putString("com.gallanor.danalockde.userkeys", keysencrypted)
                // commit writes synchronously, so the stored keys are saved before the list
                // refresh.
                ed.commit()

                activity.refreshrecyclerView()


                // This already runs on the UI thread, so runOnUiThread runs the block at once.
                activity.runOnUiThread {
                    // One blocked ID gets a message naming it, and several get a list built from
                    // separate strings. With none, no dialog is shown.
                    if(lockstoblock.size==1){
                        val bl_line1=activity.resources.getString(R.string.BL_line1_1) + " " + lockstoblock.keys.first() + " " +activity.resources.getString(R.string.BL_line1_2)+" \n\n"
                        val bl_line2=activity.resources.getString(R.string.BL_line2)+" \n\n"
                        val bl_line3=activity.resources.getString(R.string.BL_line3)
                        val blockedwarning=bl_line1 + bl_line2 + bl_line3
                        val blockedwarningdialog = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
                        blockedwarningdialog.setTitle(activity.resources.getString(R.string.attention))
                        blockedwarningdialog.setMessage(blockedwarning)
                        blockedwarningdialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            activity.resources.getString(R.string.ok),
                            BlockedKeysOneListener(activity, lockstoblock)
                        )
                        blockedwarningdialog.show()

                    }
                    else if(lockstoblock.size>1){
                        var lockli = ""
                        for ((key,value) in lockstoblock) {
                            // Each ID is prefixed by a space, in unspecified HashMap order, so
                            // "AA" and "BB" give " AA BB".
                            lockli = lockli + " "+key
                        }
                        val bl_many=activity.resources.getString(R.string.BL_line1_1_multi) + " "  + lockli + " " +activity.resources.getString(R.string.BL_line1_2_multi)+" \n\n"
                        val bl_line2_many=activity.resources.getString(R.string.BL_line2)+" \n\n"
                        val bl_line3_many=activity.resources.getString(R.string.BL_line3)
                        val blockedwarning_many=bl_many + bl_line2_many + bl_line3_many
                        val blockedwarningdialog = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
                        blockedwarningdialog.setTitle(activity.resources.getString(R.string.attention))
                        blockedwarningdialog.setMessage(blockedwarning_many)
                        blockedwarningdialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.resources.getString(R.string.ok), BlockedKeysManyListener(activity, lockstoblock))
                        blockedwarningdialog.show()


                    }


                }
            }
            else activity.storekeyswithoutfilter(keysString,showResponse)
        })
    }

    override fun onFailure(call: Call?, e: IOException?) {
        // Posts StoreKeysFailureRunnable, built with this callback, to the UI thread; no response
        // data is used.
        activity.runOnUiThread(StoreKeysFailureRunnable(this))
    }
}
