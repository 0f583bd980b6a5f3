/*
 * Lets the user pin the lock currently selected in MainActivity to one of three home-screen widget
 * slots, or clear a slot. Each slot is a string entry in the "myprefs" shared preferences, keyed
 * appwidgetlock1 to appwidgetlock3 and holding an upper-cased device id. Every add or remove
 * button writes or deletes its slot entry, broadcasts an update to all instances of the widget
 * provider, redraws the slot labels through updatelocklist and shows a toast. updatelocklist
 * decrypts the stored user keyset to turn each pinned device id into its alias, and falls back to
 * the raw id. The add buttons read MainActivity.rVkeys, rVkeys_selected and mKeys, so those must
 * be filled before this screen is used.
 */
package com.gallanor.danalockde.locksettings

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.PelratroAppWidget
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Settings screen that has no state of its own: the slot assignments live only in shared
 * preferences, so the widget provider and this screen stay in step without any extra calls between
 * them.
 */
class LocksettingsWidget : AppCompatActivity() {

    /**
     * setContentView must run before updatelocklist and the findViewById calls, because they all
     * look up views in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingswidget)

        // Set Maven Pro font for header if we're not building for gerdalock
        if("gerdalock" != "gerdalock") {
            val newfont = Typeface.createFromAsset(this.applicationContext!!.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val txt_header = findViewById<TextView>(R.id.locksettings_widget_header) as TextView
            txt_header.setTypeface(newfont)
        }

        // Init Widget List
        updatelocklist()

        // Back Button Listener
        val btn_back = findViewById<ImageButton>(R.id.btn_back_locksettings_widget)
        // Closes the screen. The slot entries were already committed by the other buttons, so
        // nothing else needs saving.
        btn_back.setOnClickListener {
            finish()
        }

        // Widget 1 - Selection
        val btn_widget_add1 = findViewById<Button>(R.id.btn_widget_add1)
        // Pins the selected lock to slot 1. The steps are: resolve the alias, commit the pref,
        // broadcast the update, redraw the labels, show the toast. The pref is committed before
        // the broadcast, so the widget refresh reads the new value.
        btn_widget_add1.setOnClickListener {

            // Get selected Lock info
            var selectedLock = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var selectedLockAlias: String? = null

            // Scans every key without stopping early, so if several keys share the device id, the
            // last one wins. The match ignores case. If the id is null or nothing matches, the
            // alias stays null.
            MainActivity.mKeys.forEach {
                if(it.deviceId.toUpperCase() == selectedLock?.toUpperCase()){
                    selectedLockAlias = it.alias
                }
            }

            // Save in SharedPrefs
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            var editor = pref.edit()
            // Stores the id upper-cased so all slots use one spelling. With Android
            // SharedPreferences, putting a null string has the same effect as removing the key,
            // which leaves the slot empty.
            editor.putString("com.gallanor.danalockde.appwidgetlock1", selectedLock?.toUpperCase())
            // commit writes the change synchronously, so the entry is in place before the update
            // broadcast goes out.
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            // Gets the ids of every placed widget instance of the provider, so that one broadcast
            // refreshes all of them.
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            // An ACTION_APPWIDGET_UPDATE broadcast that carries EXTRA_APPWIDGET_IDS makes the
            // provider run its update for each of those ids.
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast with info
            val txt_toast = getString(R.string.widgetlockadded1) + " " + selectedLockAlias + " " + getString(R.string.widgetlockadded2)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }

        // Widget 2 - Selection
        val btn_widget_add2 = findViewById<Button>(R.id.btn_widget_add2)
        // Same flow as the slot 1 button, but it writes the appwidgetlock2 entry.
        btn_widget_add2.setOnClickListener {

            // Get selected Lock info
            var selectedLock = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var selectedLockAlias: String? = null

            MainActivity.mKeys.forEach {
                if(it.deviceId.toUpperCase() == selectedLock?.toUpperCase()){
                    selectedLockAlias = it.alias
                }
            }

            // Save in SharedPrefs
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            var editor = pref.edit()
            editor.putString("com.gallanor.danalockde.appwidgetlock2", selectedLock?.toUpperCase())
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast with info
            val txt_toast = getString(R.string.widgetlockadded1) + " " + selectedLockAlias + " " + getString(R.string.widgetlockadded2)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }

        // Widget 3 - Selection
        val btn_widget_add3 = findViewById<Button>(R.id.btn_widget_add3)
        // Same flow as the slot 1 button, but it writes the appwidgetlock3 entry.
        btn_widget_add3.setOnClickListener {

            // Get selected Lock info
            var selectedLock = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var selectedLockAlias: String? = null

            MainActivity.mKeys.forEach {
                if(it.deviceId.toUpperCase() == selectedLock?.toUpperCase()){
                    selectedLockAlias = it.alias
                }
            }

            // Save in SharedPrefs
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            var editor = pref.edit()
            editor.putString("com.gallanor.danalockde.appwidgetlock3", selectedLock?.toUpperCase())
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast with info
            val txt_toast = getString(R.string.widgetlockadded1) + " " + selectedLockAlias + " " + getString(R.string.widgetlockadded2)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }


        // Delete Button for Pos1
        val btn_widget_remove1 = findViewById<ImageButton>(R.id.btn_widget_remove1)
        // Clears slot 1. Once the entry is removed, getString returns the "" default, and
        // updatelocklist then shows the no-lock text for this slot.
        btn_widget_remove1.setOnClickListener {

            // SharedPrefs instance
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            // Remove key from SharedPrefs
            var editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock1")
            // Committed synchronously so that the broadcast below sees the slot as empty.
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast
            val txt_toast = getString(R.string.widgetlockremoved)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }

        // Delete Button for Pos2
        val btn_widget_remove2 = findViewById<ImageButton>(R.id.btn_widget_remove2)
        // Same as the slot 1 remove button, but for the appwidgetlock2 entry.
        btn_widget_remove2.setOnClickListener {

            // SharedPrefs instance
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            // Remove key from SharedPrefs
            var editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock2")
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast
            val txt_toast = getString(R.string.widgetlockremoved)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }

        // Delete Button for Pos3
        val btn_widget_remove3 = findViewById<ImageButton>(R.id.btn_widget_remove3)
        // Same as the slot 1 remove button, but for the appwidgetlock3 entry.
        btn_widget_remove3.setOnClickListener {

            // SharedPrefs instance
            val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            // Remove key from SharedPrefs
            var editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock3")
            editor.commit()

            // Refresh Widgets
            val intent = Intent(this, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(this)
            val ids = widgetManager.getAppWidgetIds(ComponentName(this, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)

            // Update List
            updatelocklist()

            // Toast
            val txt_toast = getString(R.string.widgetlockremoved)
            val toast = Toast.makeText(this, txt_toast, Toast.LENGTH_SHORT)
            toast.show()
        }

    }

    /**
     * Sets the three slot labels from shared preferences. An empty slot gets the no-lock string. A
     * filled slot gets the alias of the matching user key, or the stored id itself if no key
     * matches. Each filled slot decrypts and parses the whole keyset on its own, so a call with
     * all three slots filled decrypts three times, and a call with none filled decrypts nothing.
     */
    fun updatelocklist() {
        // SharedPrefs instance
        val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)


        // For Widget 1
        // Check if any Locks are in widget List
        val widgetlocks1 = pref.getString("com.gallanor.danalockde.appwidgetlock1", "")

        // If there is a Lock, update text display
        if(widgetlocks1.length > 0){
            // Init
            var mUserKeys = ArrayList<DLKey>()

            // Read encrypted keyset
            val encryptedKeys = pref.getString("com.gallanor.danalockde.userkeys", "")

            // Decrypt and parse keysets
            if(encryptedKeys.length > 0){
                // keyring for decryption
                val keytemp = resources.getString(R.string.dana_blue)
                val keytemp_reversed = keytemp.reversed()
                val first_temp = keytemp_reversed.removeRange(0,5)
                // Continuing the example, second_temp1 drops five more characters to give "edcba".
                // second_temp2 keeps only the first five characters of first_temp, "jihgf".
                val second_temp1 = first_temp.removeRange(0,5)
                val third_temp = first_temp.length
                val second_temp2 = first_temp.removeRange(5,third_temp)
                // Continuing the example, second_temp2 reversed is "fghij", so the result is
                // "fghijedcba". The fixed five-letter prefix is then put in front of it.
                val secondkey_preprocessmode = second_temp2.reversed() + second_temp1
                val secondkey = "LnzPr" + secondkey_preprocessmode

                // Decrypt
                val combinedkeys = AesCbcWithIntegrity.keys(secondkey)
                // The derived passphrase goes to AesCbcWithIntegrity.keys, and the stored keyset
                // string is wrapped as CipherTextIvMac. decryptString then turns them back into
                // JSON text.
                val cipherkeytext = AesCbcWithIntegrity.CipherTextIvMac(encryptedKeys)
                val decryptedKeysJson = AesCbcWithIntegrity.decryptString(cipherkeytext, combinedkeys)

                // Parse keysets
                var mDLKeysV2 = ArrayList<DLKey>()

                // Parse PLCIRS
                try {
                    // The legacy key array sits under "PLCIRS" and the newer one under "keys".
                    // Each is parsed in its own try block, so if one array is missing the other is
                    // still read. Example: JSON that holds only "keys" throws here, skips this
                    // step, and the V3 keys are still added below.
                    mDLKeysV2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("PLCIRS")))
                } catch (ex: JSONException) {
                    // A JSONException here only leaves this format's keys out. The label then
                    // falls back to the raw id if no other key matches.
                    ex.printStackTrace()
                }

                // Parse V3 keysets
                try {
                    // Builds a fresh JSONObject from the same text. If the text is not valid JSON,
                    // both parses fail and the list stays empty.
                    mDLKeysV2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("keys")))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

                //Combine, filter and add to mUserKeys
                mDLKeysV2.forEach {

                    // filter out BlockedLock
                    if(it.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                        // Keeps every key except those whose device id is "BLOCKEDLOCK", compared
                        // without regard to case, so such an entry can never supply an alias.
                        mUserKeys.add(it)
                    }
                }

            }


            // Get Alias for first widget from all user Locks
            var widgetAlias1:String?=null
            // Matches the pinned id to a key's device id without regard to case. No break is used,
            // so the last matching key sets the alias.
            mUserKeys.forEach{
                // Compare Lock ID with the key's device ID (upper case)
                if(widgetlocks1.toUpperCase() == it.deviceId.toUpperCase()) {
                    widgetAlias1 = it.alias
                }
            }

            // A null alias means the keyset was empty, did not decrypt, did not parse, or held no
            // key for this id. In that case the stored id is shown so the slot is never blank.
            if(widgetAlias1 != null) {
                val txt_pos1 = findViewById<TextView>(R.id.txt_widget_pos1)
                txt_pos1.setText(widgetAlias1)
            } else {
                val txt_pos1 = findViewById<TextView>(R.id.txt_widget_pos1)
                txt_pos1.setText(widgetlocks1)
            }
        } else{
            // Init with no lock text
            val txt_pos1 = findViewById<TextView>(R.id.txt_widget_pos1)
            // The slot entry is missing or empty, so this shows the placeholder text and does no
            // decryption.
            txt_pos1.setText(getString(R.string.widgetnolock))
        }


        // For Widget 2
        // Check if any Locks are in widget List
        val widgetlocks2 = pref.getString("com.gallanor.danalockde.appwidgetlock2", "")

        // If there is a Lock, update text display
        if(widgetlocks2.length > 0){
// Init
            var mUserKeys = ArrayList<DLKey>()

            // Read encrypted keyset
            val encryptedKeys = pref.getString("com.gallanor.danalockde.userkeys", "")

            // Decrypt and parse keysets
            if(encryptedKeys.length > 0){
                // keyring for decryption
                val keytemp = resources.getString(R.string.dana_blue)
                // Derives the same passphrase as for slot 1, with the same rule that the resource
                // string must be at least 10 characters long.
                val keytemp_reversed = keytemp.reversed()
                val first_temp = keytemp_reversed.removeRange(0,5)
                val second_temp1 = first_temp.removeRange(0,5)
                val third_temp = first_temp.length
                val second_temp2 = first_temp.removeRange(5,third_temp)
                val secondkey_preprocessmode = second_temp2.reversed() + second_temp1
                val secondkey = "LnzPr" + secondkey_preprocessmode

                // Decrypt
                val combinedkeys = AesCbcWithIntegrity.keys(secondkey)
                val cipherkeytext = AesCbcWithIntegrity.CipherTextIvMac(encryptedKeys)
                // Decrypts the same stored keyset again, since nothing is shared between the slot
                // blocks.
                val decryptedKeysJson = AesCbcWithIntegrity.decryptString(cipherkeytext, combinedkeys)

                // Parse keysets
                var mDLKeysV2 = ArrayList<DLKey>()

                // Parse PLCIRS
                try {
                    // Each format is parsed in its own try block, as in the slot 1 block, so if
                    // one array is missing the other still loads.
                    mDLKeysV2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("PLCIRS")))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

                // Parse V3 keysets
                try {
                    mDLKeysV2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("keys")))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

                //Combine, filter and add to mUserKeys
                mDLKeysV2.forEach {

                    // filter out BlockedLock
                    if(it.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                        // Leaves out the "BLOCKEDLOCK" entry, as for slot 1.
                        mUserKeys.add(it)
                    }
                }

            }


            // Get Alias for second widget from all user Locks
            var widgetAlias2:String?=null
            // Compares without regard to case, and the last match wins.
            mUserKeys.forEach{
                // Compare Lock ID with the key's device ID (upper case)
                if(widgetlocks2.toUpperCase() == it.deviceId.toUpperCase()) {
                    widgetAlias2 = it.alias
                }
            }

            // Shows the alias when one is found, and otherwise the upper-cased id stored in the
            // appwidgetlock2 entry.
            if(widgetAlias2 != null) {
                val txt_pos2 = findViewById<TextView>(R.id.txt_widget_pos2)
                txt_pos2.setText(widgetAlias2)
            } else {
                val txt_pos2 = findViewById<TextView>(R.id.txt_widget_pos2)
                txt_pos2.setText(widgetlocks2)
            }
        } else{
            // Init with no lock text
            val txt_pos2 = findViewById<TextView>(R.id.txt_widget_pos2)
            // Slot 2 is empty, so this shows the no-lock text.
            txt_pos2.setText(getString(R.string.widgetnolock))
        }



        // For Widget 3
        // Check if any Locks are in widget List
        val widgetlocks3 = pref.getString("com.gallanor.danalockde.appwidgetlock3", "")

        // If there is a Lock, update text display
        if(widgetlocks3.length > 0){
// Init
            var mUserKeys = ArrayList<DLKey>()

            // Read encrypted keyset
            val encryptedKeys = pref.getString("com.gallanor.danalockde.userkeys", "")

            // Decrypt and parse keysets
            if(encryptedKeys.length > 0){
                // keyring for decryption
                val keytemp = resources.getString(R.string.dana_blue)
                // Derives the same passphrase again for slot 3, with the same minimum length of
                // 10.
                val keytemp_reversed = keytemp.reversed()
                val first_temp = keytemp_reversed.removeRange(0,5)
                val second_temp1 = first_temp.removeRange(0,5)
                val third_temp = first_temp.length
                val second_temp2 = first_temp.removeRange(5,third_temp)
                val secondkey_preprocessmode = second_temp2.reversed() + second_temp1
                val secondkey = "LnzPr" + secondkey_preprocessmode

                // Decrypt
                val combinedkeys = AesCbcWithIntegrity.keys(secondkey)
                val cipherkeytext = AesCbcWithIntegrity.CipherTextIvMac(encryptedKeys)
                // A third independent decryption of the keyset, used only to look up the slot 3
                // alias.
                val decryptedKeysJson = AesCbcWithIntegrity.decryptString(cipherkeytext, combinedkeys)

                // Parse keysets
                var mDLKeysV2 = ArrayList<DLKey>()

                // Parse PLCIRS
                try {
                    // The legacy and V3 arrays are read in separate try blocks, so one failing
                    // does not block the other.
                    mDLKeysV2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("PLCIRS")))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

                // Parse V3 keysets
                try {
                    mDLKeysV2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(decryptedKeysJson).getJSONArray("keys")))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

                //Combine, filter and add to mUserKeys
                mDLKeysV2.forEach {

                    // filter out BlockedLock
                    if(it.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                        // Same filter as in the other slot blocks: the "BLOCKEDLOCK" device id is
                        // excluded.
                        mUserKeys.add(it)
                    }
                }

            }


            // Get Alias for third widget from all user Locks
            var widgetAlias3:String?=null
            // Compares without regard to case, and the last match wins.
            mUserKeys.forEach{
                // Compare Lock ID with the key's device ID (upper case)
                if(widgetlocks3.toUpperCase() == it.deviceId.toUpperCase()) {
                    widgetAlias3 = it.alias
                }
            }

            // Falls back to the raw stored id when no key supplies an alias.
            if(widgetAlias3 != null) {
                val txt_pos3 = findViewById<TextView>(R.id.txt_widget_pos3)
                txt_pos3.setText(widgetAlias3)
            } else {
                val txt_pos3 = findViewById<TextView>(R.id.txt_widget_pos3)
                txt_pos3.setText(widgetlocks3)
            }
        } else{
            // Init with no lock text
            val txt_pos3 = findViewById<TextView>(R.id.txt_widget_pos3)
            // Slot 3 is empty, so this shows the no-lock text.
            txt_pos3.setText(getString(R.string.widgetnolock))
        }
    }

}
