/*
 * Shows and edits the settings of the lock whose device ID is at
 * MainActivity.rVkeys[rVkeys_selected], matched against mKeys without regard to case. onCreate
 * picks one of two paths. If the lock has a last-seen entry, it starts a BLE connection through
 * the shared service. Otherwise showsettings_withoutlockinrange builds a reduced list from the
 * key's cached JSON, while showsettings_withlockinrange and showsettings_step2 build the full list
 * from a settings map read from the lock. Rows are "flag;key;value" strings in
 * locksettings_values, shown through a sectioned RecyclerView adapter, and taps arrive as
 * LOCKSETTINGS_BR broadcasts that open per-setting activities. Edits are held in companion fields
 * and flags, onStart rebuilds the rows after each sub-screen, and the back button either saves
 * over BLE or sends the name and timezone to the server before finishing.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.LocksettingsAdapter
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SimpleSectionedRecyclerViewAdapter
import com.gallanor.danalockde.SoularCustomClass2

import kotlinx.android.synthetic.main.activity_locksettings.*

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.jvm.internal.Ref

class LocksettingsActivity : AppCompatActivity() {

    /**
     * Row list. Each entry is "flag;key" or "flag;key;value" with flag 0 or 1. Most keys match the
     * values broadCastReceiver dispatches on, but batterylevel has no handler there. Every builder
     * appends without clearing, so onStart clears the list before each refresh.
     */
    val locksettings_values = ArrayList<String>()
    /**
     * Set by showloading and dismissed by hideloading. Each showloading call creates a new dialog
     * and replaces this reference, so hideloading only reaches the most recent one.
     */
    private var progressDialog: android.app.Dialog? = null
    /**
     * Set by the goto methods for settings stored on the lock. When true, onStart rebuilds the
     * rows from msettings and the back button calls savesettings instead of sending name or
     * timezone to the server.
     */
    var locksettingwaschanged = false
    /**
     * Reset in onCreate. disconnectReceiver falls back to the offline list only while this is
     * false.
     */
    var loadsettingswassuccessful = false

    /**
     * Assigned from SoularCustomClass2.bleService right before each bleConnect call, and null
     * until the first connection attempt from this activity.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * Static state. It outlives this activity instance and is visible to other classes in the
     * process. onCreate resets firmwarejustupgraded, newlockname and newtimezone but leaves
     * msettings and mlocktype as they were.
     */
    companion object {
        /**
         * Settings map from the last showsettings_step2 call. Null means no lock was loaded in
         * range in this process, which makes onStart use the offline refresh.
         */
        var msettings: MutableMap<LockSetting, Int>? = null
        /**
         * Lock family chosen in showsettings_withlockinrange: lockV3, lockV2, umV3, umV2 or umV1,
         * and empty until then. The offline builders also read it, so it reflects the last lock
         * loaded in range, not necessarily the current one.
         */
        var mlocktype: String = ""
        var latestFWURL = ""
        /**
         * When this is true at onStart, it is cleared and the calibration screen opens. onCreate
         * clears it so a stale value from an earlier visit cannot trigger that.
         */
        var firmwarejustupgraded = false

        /**
         * Pending name edit. A non-null value makes onStart rebuild the rows and makes the back
         * button send it to the server. gotolockname fills it with the current alias before
         * opening the editor.
         */
        var newlockname: String? = null
        /**
         * Pending timezone edit, handled like newlockname. gototimezone preloads it from the key's
         * JSON before opening the timezone screen.
         */
        var newtimezone: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettings)
        if ("gerdalock" != "gerdalock") {
            val font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val lockname = findViewById(R.id.locksettings_header) as TextView
            lockname.typeface = font
        }

        // Cleared before anything else so the first onStart of this instance does not jump to
        // calibration.
        firmwarejustupgraded = false

        //Sicherstellen, dass ggf alte LocksettingswasChanged-Variable zurückgesetzt ist
        locksettingwaschanged = false
        loadsettingswassuccessful = false
        // Clearing pending edits here keeps the back button from sending a name or timezone left
        // over from an earlier visit to this screen.
        newtimezone = null
        newlockname = null

        // Registered before any connection starts, so a disconnect during loading is seen.
        // action_ble_disconnected carries a status extra and LOCKSETTINGS_BR carries the tapped
        // row key. Both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver, IntentFilter("LOCKSETTINGS_BR"))

        val btn_back = findViewById(R.id.btn_back_locksettings) as ImageButton
        // When a lock-side setting changed, only savesettings runs here and this listener does not
        // itself send pending name or timezone edits. The else branch matches
        // check_if_lockname_should_be_changed.
        btn_back.setOnClickListener {
            //Wenn was geändert wurde, speichere die Settings, sonst gehe zurück
            if (locksettingwaschanged == true) {
                savesettings()
            }
            else {
                //wenn Lockname oder Timezone geändert wurde, muss der neue Wert gespeichert werden
                if (newlockname != null) {
                    change_lockname_and_finish()
                }
                else if (newtimezone != null) {
                    // A timezone edit alone also goes through change_lockname_and_finish, which
                    // sends whichever of name and timezone is set.
                    change_lockname_and_finish()
                }
                else {
                    finish()
                }
            }
        }

        // "In range" only means mAllDevices_lastseen has an entry. The result is stored once and
        // later decides which rows testrefresh rebuilds and which dialog deletelock shows.
        if (islockinrange()) {
            lockwasinrangewhenenteredsettings = true
            loadsettingsfromlock()
        }
        else {
            lockwasinrangewhenenteredsettings = false
            showsettings_withoutlockinrange()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        hideloading()
    }

    //Lock in reichweite und es können mit ihr connected werden, verbinde dich und lade Einstellungen von ihr
    fun loadsettingsfromlock() {
        // The checks run in order: a selection, the key record, configure permission, a known
        // device, the Bluetooth adapter, a running LocationTrackingService, and the shared busy
        // flag. Each failure shows a toast and returns. Only a missing permission or an unknown
        // device fall back to the offline list; the other failures leave the list empty.
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        // The selected device ID is compared with every key's ID in upper case. forEach keeps
        // scanning after a match, so with duplicate IDs the last matching key wins. Every method
        // below repeats this lookup.
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //Prüfe erlaubnis lock configure
        if (key?.permissions?.canLockConfigure() == false) {

            // Reached only when canLockConfigure() returned false. Null permissions make the
            // expression null, so the connection goes ahead in that case.
            showsettings_withoutlockinrange()
            return
        }

        // mAllDevices, mAllDevices_MacAddress and mAllDevices_DLBleScanData are looked up by the
        // upper-case device ID. A missing device stops the connection and shows the offline list.
        val dlDevice = MainActivity.mAllDevices[key?.deviceId?.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        val mMacAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId?.toUpperCase()]
        // Gives touch the cached scan data and MAC address for this device before connecting. The
        // same call comes before every bleConnect in this class.
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, mMacAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()

            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()

            return
        }

        // No connection starts while LocationTrackingService is running. isMyServiceRunning
        // decides this by comparing class names.
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // bluetoothLeEkeyService_busy is shared through SoularCustomClass2 and gates every BLE
        // action in this class: loading, saving, and reset-and-delete.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // The dialog cannot be cancelled by the user. In this class it is dismissed only by
        // hideloading, which disconnectReceiver calls.
        showloading()

        //wenn wir hier sind, dann können wir connecten
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        // The busy flag was set to true just above, so any further BLE action returns early until
        // the flag is cleared.
        mService = SoularCustomClass2.bleService
        if (mService == null) {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // LoadSettingsFromLockCallback receives this activity, the device and the selected device ID.
        // dlDevice was null-checked above.
        mService?.bleConnect(dlDevice.macAddress, key!!.type, 2, LoadSettingsFromLockCallback(this, dlDevice!!, Ref.ObjectRef<String>().apply { element = deviceId!! }))

    }

    /**
     * Asks the firmware service for the latest release for the key's PCB version. Only V3 keys
     * send a request; other keys return without a message. It reads rVkeys[rVkeys_selected]
     * without an empty-list check, so the list must be non-empty when it runs.
     */
    fun checklatestFW() {
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }

        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // The casts below assume a key of type V3 is a DLV3Key; any other class throws
        // ClassCastException.
        if (key!!.type == DLKey.DLKeyType.V3) {
            println("checklatestFW V3Key.product.firmware.pcb_version " + (key as DLV3Key).product.firmware.pcb_version)

            // The PCB version becomes a path segment; for example, version 5 gives
            // .../PelratroV3/5/latest.
            var url = "${System.getProperty("lockserver.firmware.url", "https://firmware-upgrade-service.pelratro.com")}/Firmware/v1/PelratroV3/${(key as DLV3Key).product.firmware.pcb_version}/latest"
            // enqueue returns at once. ChecklatestFWCallback handles the response on an OkHttp
            // background thread, after the NOINFO firmware row has already been added.
            OkHttpClient().newCall(Request.Builder()
                    .url(url)
                    .get()
                    .build())
                    .enqueue(ChecklatestFWCallback())


        }

    }

    /**
     * Builds the list from the key record alone: name, a firmware placeholder for V3, timezone
     * rows, autounlock, widget, airbnb and, if allowed, delete. It appends to locksettings_values
     * without clearing it and installs a new adapter every time it runs.
     */
    fun showsettings_withoutlockinrange() {
        println("maxim showsettings_withoutlockinrange")

        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //Anzahl der Einträge vor dem Abschnitt "extension"
        var section_nr = 1
        // section_nr starts at 1 for this name row and grows with each firmware or timezone row.
        // It ends as the index of the first row after the general block.
        locksettings_values.add("1;lockname;" + key!!.alias)

        // Firmware needs both a V3 key and mlocktype lockV3. mlocktype is set only in
        // showsettings_step2, so if no lock was loaded in range in this process, no firmware row
        // or lookup happens here.
        if (key!!.type.name == "V3") {
            if (mlocktype == "lockV3") {
                section_nr++
                locksettings_values.add("1;firmware;NOINFO")
                // Starts the server lookup after the NOINFO placeholder row has been added.
                checklatestFW()
            }
        }

        try {
            // jsonObjectAsString is the key's cached record. A timezone can come from the top
            // level and from a nested "link" object. When both exist, two timezone rows are added
            // and both are counted in section_nr.
            val mdlobjectjson = JSONObject(key!!.jsonObjectAsString)
            if (mdlobjectjson.has("timezone"))
            {
                val timezone = mdlobjectjson.getString("timezone")
                // An empty timezone is shown as NOINFO instead of a blank value.
                if (timezone == "") {
                    locksettings_values.add("0;timezone;NOINFO")
                }
                else {
                    locksettings_values.add("0;timezone;" + timezone)
                }
                section_nr++
            }

            if (mdlobjectjson.has("link"))
            {
                // The link value is read as a string and parsed again as its own JSON object.
                val mlinkobjectjson = JSONObject(mdlobjectjson.getString("link"))
                if (mlinkobjectjson.has("timezone"))
                {
                    val timezone = mlinkobjectjson.getString("timezone")
                    if (timezone == "") {
                        locksettings_values.add("0;timezone;NOINFO")
                    }
                    else {
                        locksettings_values.add("0;timezone;" + timezone)
                    }
                    section_nr++
                }
            }
        }
        catch(ex: IOException) {
            // Parse errors are only logged. Rows added before the failure stay, and section_nr
            // keeps the count it reached.
            ex.printStackTrace()
        }
        catch (ex: JSONException) {
            ex.printStackTrace()
        } catch(ex: NullPointerException) {
            ex.printStackTrace()
        }

        locksettings_values.add("1;autounlock")
        locksettings_values.add("1;widget")
        // Integration starts after autounlock and widget. For example, name, firmware and one
        // timezone give section_nr 3; autounlock is then row 3, widget row 4, and
        // section_integration 5.
        val section_integration = section_nr + 1 + 1

        locksettings_values.add("0;airbnb")
        // The delete header follows the airbnb row. With section_integration 5, airbnb is row 5
        // and the delete header is at 6.
        val section_delete = section_integration + 1

        // The delete row and its header both depend on canDelete being true, so null permissions
        // hide both.
        if (key?.permissions?.canDelete == true) {
            locksettings_values.add("0;deletelock")
        }
        // A plain adapter is created first because the sectioned adapter wraps it. The wrapper
        // then replaces it as the view's adapter at the end of this method.
        locksettingsrecyclerView.adapter = LocksettingsAdapter(locksettings_values)
        locksettingsrecyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))

        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        // Section positions are row indexes in locksettings_values, computed above. General always
        // starts at 0.
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, resources.getString(R.string.general)));   //general = index0

        sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_nr, resources.getString(R.string.extension)));

        sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_integration, resources.getString(R.string.integration)))

        if (key?.permissions?.canDelete == true) {
            //Leere Überschrift vor dem Löschen-Eintrag
            sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_delete, ""));
        }
        // The wrapper is built around the plain adapter now set on the view. setSections takes an
        // array, so the list is copied into an array of matching size first.
        val simpleSectionedGridRecyclerViewAdapter = SimpleSectionedRecyclerViewAdapter(this, R.layout.section, R.id.section_text, locksettingsrecyclerView.adapter)
        val dummy = arrayOfNulls<SimpleSectionedRecyclerViewAdapter.Section>(sections.size)
        val sectionsarray = sections.toArray(dummy)
        simpleSectionedGridRecyclerViewAdapter.setSections(sectionsarray)
        locksettingsrecyclerView.adapter = simpleSectionedGridRecyclerViewAdapter
    }

    /**
     * Chooses the lock family from the keys the map holds. BRAKE_AND_GO_BACK gives lockV3 or
     * lockV2, otherwise RELAY_2_TIME_ACTIVE gives umV3 or umV2, otherwise RELAY_1_TIME_ACTIVE
     * gives umV1. The key type picks V3 or V2. A null map, or one with none of these keys, falls
     * back to the offline list.
     */
    fun showsettings_withlockinrange(settings: Map<LockSetting, Int>?) {
        if (settings == null) {
            // The toast uses the application context, and the offline list follows it.
            Toast.makeText(getApplicationContext(), "Settings received are empty", Toast.LENGTH_SHORT).show()

            showsettings_withoutlockinrange()
        }
        else {
            if(MainActivity.rVkeys.isEmpty()) {
                Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
                return
            }
            val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var key: DLKey? = null
            MainActivity.mKeys.forEach {
                if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                    key = it
                }
            }
            if (key == null) {
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }

            // The order of checks matters: a map with BRAKE_AND_GO_BACK counts as a lock even if
            // it also holds relay keys.
            if (settings.containsKey(LockSetting.BRAKE_AND_GO_BACK) == true) {
                if (key!!.type.name == "V3") {
                    showsettings_step2(settings, "lockV3")
                }
                else {
                    showsettings_step2(settings, "lockV2")
                }
            }
            else if (settings.containsKey(LockSetting.RELAY_2_TIME_ACTIVE) == true) {
                if (key!!.type.name == "V3") {
                    showsettings_step2(settings, "umV3")
                }
                else {
                    showsettings_step2(settings, "umV2")
                }
            }
            else if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE) == true) {
                // umV1 is chosen without looking at the key type.
                showsettings_step2(settings, "umV1")
            }
            else {
                showsettings_withoutlockinrange()
            }
        }
    }

    /**
     * Stores the family and the map in the companion first, so testrefresh can rebuild from them
     * later. It then builds the full list: name, battery, timezone, firmware, family rows,
     * autounlock, widget, danapad, airbnb and delete. The "extension" header goes before
     * autounlock, "integration" before airbnb, and an empty header goes after airbnb.
     */
    fun showsettings_step2(settings: Map<LockSetting, Int>, locktype: String) {
        println("maxim showsettings_step2")


        // These are stored before the guards below, so msettings and mlocktype are updated even if
        // the key lookup then fails.
        mlocktype = locktype
        msettings = settings.toMutableMap()

        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        locksettings_values.add("1;lockname;" + key!!.alias)

        // The battery level comes from the in-memory map, looked up by the upper-case ID. The umV3
        // and umV2 families never get a battery row.
        val battery = MainActivity.mAllDevices_BatteryLevel[deviceId.toUpperCase()]
        if ("gerdalock" != "schueco") {
            if (battery != null) {    //übernimm batterylevel aus global Variable
                if (locktype != "umV3" && locktype != "umV2") {
                    locksettings_values.add("1;batterylevel;" + battery)
                }
            }
            else {    // batteriewert konnte nicht gelesen werden
                //hole batterywert eines gecachten verbundenen geräts
                val gson = Gson()
                // With no level in memory, the JSON map cached under this preference key is parsed
                // with Gson and merged into mAllDevices_BatteryLevel. An empty string skips
                // parsing. Each value must parse as an Int, or toInt throws NumberFormatException.
                val sharedPreferences = getSharedPreferences("myprefs", 0)
                var map = HashMap<String, String>()
                val queue = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
                if (queue!!.length > 0) {
                    val type1 = object : TypeToken<HashMap<String, String>>() {}.type
                    map = gson.fromJson(queue, type1)
                }
                // Cached entries overwrite in-memory ones with the same key. The keys are stored
                // as cached, while the lookup below uses the upper-case device ID.
                for ((key, value) in map) {
                    MainActivity.mAllDevices_BatteryLevel.put(key, value.toInt())
                }

                val battery2 = MainActivity.mAllDevices_BatteryLevel[deviceId.toUpperCase()]
                if (battery2 != null) {
                    if (locktype != "umV3" && locktype != "umV2") {
                        locksettings_values.add("1;batterylevel;" + battery2)
                    }
                }
            }
        }

        // Unlike the offline list, every timezone row here carries flag 1. Two rows still appear
        // when both the top level and link hold a timezone.
        try {
            val mdlobjectjson = JSONObject(key!!.jsonObjectAsString)
            if (mdlobjectjson.has("timezone"))
            {
                val timezone = mdlobjectjson.getString("timezone")
                if (timezone == "") {
                    locksettings_values.add("1;timezone;NOINFO")
                }
                else {
                    locksettings_values.add("1;timezone;" + timezone)
                }
            }

            if (mdlobjectjson.has("link"))
            {
                val mlinkobjectjson = JSONObject(mdlobjectjson.getString("link"))
                if (mlinkobjectjson.has("timezone"))
                {
                    val timezone = mlinkobjectjson.getString("timezone")
                    if (timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    }
                    else {
                        locksettings_values.add("1;timezone;" + timezone)
                    }
                }
            }
        }
        catch(ex: IOException) {
            ex.printStackTrace()
        }
        catch (ex: JSONException) {
            ex.printStackTrace()
        } catch(ex: NullPointerException) {
            ex.printStackTrace()
        }

        //Version nur für LockV3
        val firmware = MainActivity.mAllDevices_FirmwareVersion[deviceId.toUpperCase()]
        // A firmware row appears only for lockV3, and only when mAllDevices_FirmwareVersion holds
        // a version for this device.
        if (firmware != null) {
            if (mlocktype == "lockV3") {
                locksettings_values.add("1;firmware;" + firmware)
            }
        }

        //Index des Abschnitts "extension"
        var size = 0
        // size becomes the row count after the family rows, which is the index of the autounlock
        // row where "extension" starts. An unknown family leaves it at 0.
        if (locktype == "lockV3") {
            locksettings_values.add("1;calibrate")

            // A missing setting gives null from the map, and string concatenation then writes
            // "null" as the row value.
            val valTest = settings[LockSetting.BLOCKED_TO_BLOCKED]
            locksettings_values.add("1;blocked_to_blocked;" + valTest)

            val autolock = settings[LockSetting.AUTO_LOCK_TIMER]
            locksettings_values.add("1;autolock;" + autolock)
            val brakeandgoback = settings[LockSetting.BRAKE_AND_GO_BACK]
            locksettings_values.add("0;brake_and_go_back;" + brakeandgoback)
            // Example: name, battery, one timezone and firmware make 4 rows. The four lockV3 rows
            // bring the count to 8, so "extension" sits at index 8.
            size = locksettings_values.size
        }
        else if (locktype == "lockV2") {
            locksettings_values.add("1;calibrate")

            val autolock = settings[LockSetting.AUTO_LOCK_TIMER]
            locksettings_values.add("1;autolock;" + autolock)
            val speed = settings[LockSetting.SPEED]
            locksettings_values.add("1;speed;" + speed)
            val brakeandgoback = settings[LockSetting.BRAKE_AND_GO_BACK]
            locksettings_values.add("0;brake_and_go_back;" + brakeandgoback)
            size = locksettings_values.size

        }
        else if (locktype == "umV3") {
            //Zeiten kommen in ms, 2147483 s wird als 0 angezeigt
            if ("gerdalock" == "schueco") {
                val impulstime = settings[LockSetting.RELAY_1_TIME_ACTIVE]
                if (impulstime != null) {
                    // Relay times arrive in milliseconds and are shown in whole seconds by integer
                    // division; for example, 2500 gives 2.
                    val value = impulstime / 1000
                    if (value == 2147483) {
                        locksettings_values.add("0;relay1;0")
                    }
                    else {
                        locksettings_values.add("0;relay1;" + value)
                    }
                }
            }
            else {
                val impulstime = settings[LockSetting.RELAY_1_TIME_ACTIVE]
                if (impulstime != null) {
                    val value = impulstime / 1000
                    if (value == 2147483) {
                        locksettings_values.add("1;relay1;0")
                    }
                    else {
                        locksettings_values.add("1;relay1;" + value)
                    }
                }
                val impulstime2 = settings[LockSetting.RELAY_2_TIME_ACTIVE]
                if (impulstime2 != null) {
                    val value = impulstime2 / 1000
                    if (value == 2147483) {
                        locksettings_values.add("1;relay2;0")
                    }
                    else {
                        locksettings_values.add("1;relay2;" + value)
                    }
                }
                val impulstime2delay = settings[LockSetting.RELAY_2_TIME_DELAY]
                if (impulstime2delay != null) {
                    // The delay is also divided by 1000, but unlike the active times no value is
                    // mapped to 0.
                    locksettings_values.add("0;relay2_delay;" + (impulstime2delay / 1000))
                }
            }
            size = locksettings_values.size

        }
        else if (locktype == "umV2") {
            if ("gerdalock" == "schueco") {
                val impulstime = settings[LockSetting.RELAY_1_TIME_ACTIVE]
                locksettings_values.add("0;relay1;" + impulstime)
            }
            else {
                // umV2 and umV1 relay values are written as received, without conversion to
                // seconds, and a missing key becomes "null".
                val impulstime = settings[LockSetting.RELAY_1_TIME_ACTIVE]
                locksettings_values.add("0;relay1;" + impulstime)
                val impulstime2 = settings[LockSetting.RELAY_2_TIME_ACTIVE]
                locksettings_values.add("0;relay2;" + impulstime2)
                val impulstime2delay = settings[LockSetting.RELAY_2_TIME_DELAY]
                locksettings_values.add("0;relay2_delay;" + impulstime2delay)
            }
            size = locksettings_values.size

        }
        else if (locktype == "umV1") {
            val impulstime = settings[LockSetting.RELAY_1_TIME_ACTIVE]
            locksettings_values.add("0;relay1;" + impulstime)
            size = locksettings_values.size
        }

        // Rows from here on are shared by all families; their positions follow from size.
        locksettings_values.add("1;autounlock")

        locksettings_values.add("1;widget")

        // danapad is added for every V3 key before size1 is measured. It therefore stays in the
        // extension block and moves "integration" down by one.
        if (key!!.type.name == "V3") {
            if ("gerdalock" == "pelratro") {
                locksettings_values.add("0;danapad")
            }
            if ("gerdalock" == "gerdalock") {
                locksettings_values.add("0;danapad")
            }
        }

        // size1 is the airbnb row's index. Continuing the example, autounlock is 8, widget 9 and
        // danapad 10, so "integration" is at 11.
        val size1 = locksettings_values.size
        locksettings_values.add("0;airbnb")
        // size2 is the index after airbnb, 12 in the example. The empty header is added there even
        // without canDelete, in which case no row follows it.
        val size2 = locksettings_values.size

        if (key?.permissions?.canDelete == true) {
            locksettings_values.add("0;deletelock")
        }
        locksettingsrecyclerView.adapter = LocksettingsAdapter(locksettings_values)
        locksettingsrecyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))

        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, resources.getString(R.string.general)));   //general = index0

        sections.add(SimpleSectionedRecyclerViewAdapter.Section(size, resources.getString(R.string.extension)));

        sections.add(SimpleSectionedRecyclerViewAdapter.Section(size1, resources.getString(R.string.integration)))

        //Leere Überschrift vor dem Löschen-Eintrag
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(size2, ""));

        val simpleSectionedGridRecyclerViewAdapter = SimpleSectionedRecyclerViewAdapter(this, R.layout.section, R.id.section_text, locksettingsrecyclerView.adapter)
        val dummy = arrayOfNulls<SimpleSectionedRecyclerViewAdapter.Section>(sections.size)
        val sectionsarray = sections.toArray(dummy)
        simpleSectionedGridRecyclerViewAdapter.setSections(sectionsarray)
        locksettingsrecyclerView.adapter = simpleSectionedGridRecyclerViewAdapter
    }

    /**
     * Runs on the first start and on return from each sub-screen. Without msettings, or when the
     * lock was not in range on entry, only a pending name or timezone triggers the offline
     * refresh, and the method returns early. With
     * msettings, a changed lock setting or a pending edit triggers testrefresh. Each refresh
     * clears the rows first because the builders only append.
     */
    override fun onStart() {
        super.onStart()

        if (locksettingsrecyclerView != null) {
            if (msettings == null || lockwasinrangewhenenteredsettings == false) {
                if (newlockname != null) {
                    locksettings_values.clear()
                    refresh_withoutlockinrange()
                }
                else if (newtimezone != null) {
                    locksettings_values.clear()
                    refresh_withoutlockinrange()
                }
                // In this branch, this return also skips the firmwarejustupgraded check
                // below.
                return
            }
            else if (locksettingwaschanged == true) {
                locksettings_values.clear()
                testrefresh()
            }
            else if (newlockname != null) {
                locksettings_values.clear()
                testrefresh()
            }
            else if (newtimezone != null) {
                locksettings_values.clear()
                testrefresh()
            }
        }

        // The flag is cleared before calibration opens, so the next onStart does not open it
        // again.
        if (firmwarejustupgraded== true) {
            firmwarejustupgraded = false
            gotocalibrate()
        }
    }

    /**
     * Refills the rows in the same order as showsettings_step2, using pending name and timezone in
     * place of the key's values, then installs a new sectioned adapter with section positions
     * taken from the rebuilt rows. Family rows are added only
     * when the lock was in range on entry.
     */
    fun testrefresh() {
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Returns with no rows when no settings map was loaded; onStart has already cleared the
        // list.
        if (msettings == null) {
            return
        }

        if (msettings == null) {
            return
        }

        // A pending name replaces the key's alias, so the list shows the edit before it is sent to
        // the server.
        if (newlockname == null) {
            locksettings_values.add("1;lockname;" + key!!.alias)
        }
        else {
            locksettings_values.add("1;lockname;" + newlockname)
        }

        val battery = MainActivity.mAllDevices_BatteryLevel[deviceId.toUpperCase()]
        if ("gerdalock" != "schueco") {
            if (battery != null) {    //übernimm batterylevel aus global Variable
                if (mlocktype != "umV3" && mlocktype != "umV2") {
                    locksettings_values.add("1;batterylevel;" + battery)
                }
            }
            else {    // batteriewert konnte nicht gelesen werden
                //hole batterywert eines gecachten verbundenen geräts
                val gson = Gson()
                val sharedPreferences = getSharedPreferences("myprefs", 0)
                var map = HashMap<String, String>()
                val queue = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
                if (queue!!.length > 0) {
                    val type1 = object : TypeToken<HashMap<String, String>>() {}.type
                    map = gson.fromJson(queue, type1)
                }
                for ((key, value) in map) {
                    MainActivity.mAllDevices_BatteryLevel.put(key, value.toInt())
                }

                val battery2 = MainActivity.mAllDevices_BatteryLevel[deviceId.toUpperCase()]
                if (battery2 != null) {
                    if (mlocktype != "umV3" && mlocktype != "umV2") {
                        locksettings_values.add("1;batterylevel;" + battery2)
                    }
                }
            }
        }

        // A pending timezone gives exactly one row. Without one, the key's JSON can give zero, one
        // or two rows.
        if (newtimezone == null) {
            try {
                val mdlobjectjson = JSONObject(key!!.jsonObjectAsString)
                if (mdlobjectjson.has("timezone")) {
                    val timezone = mdlobjectjson.getString("timezone")
                    if (timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    } else {
                        locksettings_values.add("1;timezone;" + timezone)
                    }
                }

                if (mdlobjectjson.has("link"))
                {
                    val mlinkobjectjson = JSONObject(mdlobjectjson.getString("link"))
                    if (mlinkobjectjson.has("timezone"))
                    {
                        val timezone = mlinkobjectjson.getString("timezone")
                        if (timezone == "") {
                            locksettings_values.add("1;timezone;NOINFO")
                        }
                        else {
                            locksettings_values.add("1;timezone;" + timezone)
                        }
                    }
                }
            }
            catch(ex: IOException) {
                ex.printStackTrace()
            }
            catch (ex: JSONException) {
                ex.printStackTrace()
            } catch(ex: NullPointerException) {
                ex.printStackTrace()
            }
        }
        else {
            locksettings_values.add("1;timezone;" + newtimezone)
        }

        //Lock-spezifische Einstellungen nur, wenn die Lock beim Öffnen in Reichweite war
        if (lockwasinrangewhenenteredsettings == true) {

            // Local copies of the companion fields. settings is non-null here because of the check
            // above, and the !! below rely on that.
            val locktype = mlocktype
            val settings = msettings

            //Version nur für LockV3
            val firmware = MainActivity.mAllDevices_FirmwareVersion[deviceId.toUpperCase()]
            if (firmware != null) {
                if (locktype == "lockV3") {
                    locksettings_values.add("1;firmware;" + firmware)
                }
            }

            if (locktype == "lockV3") {

                locksettings_values.add("1;calibrate")

                // Same family rows and conversions as showsettings_step2, so the same map gives
                // the same row count as the initial build.
                val valTest = settings!![LockSetting.BLOCKED_TO_BLOCKED]
                locksettings_values.add("1;blocked_to_blocked;" + valTest)

                val autolock = settings!![LockSetting.AUTO_LOCK_TIMER]
                locksettings_values.add("1;autolock;" + autolock)
                val brakeandgoback = settings!![LockSetting.BRAKE_AND_GO_BACK]
                locksettings_values.add("0;brake_and_go_back;" + brakeandgoback)

            }
            else if (locktype == "lockV2") {
                locksettings_values.add("1;calibrate")

                val autolock = settings!![LockSetting.AUTO_LOCK_TIMER]
                locksettings_values.add("1;autolock;" + autolock)
                val speed = settings!![LockSetting.SPEED]
                locksettings_values.add("1;speed;" + speed)
                val brakeandgoback = settings!![LockSetting.BRAKE_AND_GO_BACK]
                locksettings_values.add("0;brake_and_go_back;" + brakeandgoback)

            }
            else if (locktype == "umV3") {
                //Zeiten kommen in ms, 2147483 s wird als 0 angezeigt
                if ("gerdalock" == "schueco") {
                    val impulstime = settings!![LockSetting.RELAY_1_TIME_ACTIVE]
                    if (impulstime != null) {
                        val value = impulstime / 1000
                        if (value == 2147483) {
                            locksettings_values.add("0;relay1;0")
                        }
                        else {
                            locksettings_values.add("0;relay1;" + value)
                        }
                    }
                }
                else {
                    val impulstime = settings!![LockSetting.RELAY_1_TIME_ACTIVE]
                    if (impulstime != null) {
                        val value = impulstime / 1000
                        if (value == 2147483) {
                            locksettings_values.add("1;relay1;0")
                        }
                        else {
                            locksettings_values.add("1;relay1;" + value)
                        }
                    }
                    val impulstime2 = settings!![LockSetting.RELAY_2_TIME_ACTIVE]
                    if (impulstime2 != null) {
                        val value = impulstime2 / 1000
                        if (value == 2147483) {
                            locksettings_values.add("1;relay2;0")
                        }
                        else {
                            locksettings_values.add("1;relay2;" + value)
                        }
                    }
                    val impulstime2delay = settings!![LockSetting.RELAY_2_TIME_DELAY]
                    if (impulstime2delay != null) {
                        locksettings_values.add("0;relay2_delay;" + (impulstime2delay / 1000))
                    }
                }

            }
            else if (locktype == "umV2") {
                if ("gerdalock" == "schueco") {
                    val impulstime = settings!![LockSetting.RELAY_1_TIME_ACTIVE]
                    locksettings_values.add("0;relay1;" + impulstime)
                }
                else {
                    val impulstime = settings!![LockSetting.RELAY_1_TIME_ACTIVE]
                    locksettings_values.add("0;relay1;" + impulstime)
                    val impulstime2 = settings!![LockSetting.RELAY_2_TIME_ACTIVE]
                    locksettings_values.add("0;relay2;" + impulstime2)
                    val impulstime2delay = settings!![LockSetting.RELAY_2_TIME_DELAY]
                    locksettings_values.add("0;relay2_delay;" + impulstime2delay)
                }

            }
            else if (locktype == "umV1") {
                val impulstime = settings!![LockSetting.RELAY_1_TIME_ACTIVE]
                locksettings_values.add("0;relay1;" + impulstime)
            }
        }

        locksettings_values.add("1;autounlock")

        locksettings_values.add("1;widget")

        if (key!!.type.name == "V3") {
            if ("gerdalock" == "pelratro") {
                locksettings_values.add("0;danapad")
            }
            if ("gerdalock" == "gerdalock") {
                locksettings_values.add("0;danapad")
            }
        }
        locksettings_values.add("0;airbnb")

        if (key?.permissions?.canDelete == true) {
            locksettings_values.add("0;deletelock")
        }
        showsections(true)
    }

    /**
     * Offline version of testrefresh. It rebuilds name, firmware placeholder, timezone,
     * autounlock, widget, airbnb and delete with pending edits applied, then installs a new
     * sectioned adapter with section positions taken from the rebuilt rows. Timezone rows use
     * flag 1 here, while the initial offline build used 0.
     */
    fun refresh_withoutlockinrange() {
        println("maxim showsettings_withoutlockinrange")

        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (newlockname == null) {
            locksettings_values.add("1;lockname;" + key!!.alias)
        }
        else {
            locksettings_values.add("1;lockname;" + newlockname)
        }

        if (key!!.type.name == "V3") {
            if (mlocktype == "lockV3") {
                locksettings_values.add("1;firmware;NOINFO")
                // Each offline refresh sends a new firmware lookup to the server.
                checklatestFW()
            }
        }

        if (newtimezone == null) {
            try {
                val mdlobjectjson = JSONObject(key!!.jsonObjectAsString)
                if (mdlobjectjson.has("timezone")) {
                    val timezone = mdlobjectjson.getString("timezone")
                    if (timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    } else {
                        locksettings_values.add("1;timezone;" + timezone)
                    }
                }
                if (mdlobjectjson.has("link"))
                {
                    val mlinkobjectjson = JSONObject(mdlobjectjson.getString("link"))
                    if (mlinkobjectjson.has("timezone"))
                    {
                        val timezone = mlinkobjectjson.getString("timezone")
                        if (timezone == "") {
                            locksettings_values.add("1;timezone;NOINFO")
                        }
                        else {
                            locksettings_values.add("1;timezone;" + timezone)
                        }
                    }
                }
            }
            catch(ex: IOException) {
                ex.printStackTrace()
            }
            catch (ex: JSONException) {
                ex.printStackTrace()
            } catch(ex: NullPointerException) {
                ex.printStackTrace()
            }
        }
        else {
            locksettings_values.add("1;timezone;" + newtimezone)
        }


        locksettings_values.add("1;autounlock")


        locksettings_values.add("1;widget")

        locksettings_values.add("0;airbnb")


        if (key?.permissions?.canDelete == true) {
            locksettings_values.add("0;deletelock")
        }
        showsections(key?.permissions?.canDelete == true)
    }

    /**
     * Installs a new sectioned adapter whose headers follow the rows as they are now: general at
     * 0, extension at autounlock, integration at airbnb and, if asked, an empty header after it.
     */
    private fun showsections(withDeleteHeader: Boolean) {
        val section_nr = locksettings_values.indexOf("1;autounlock")
        val section_integration = locksettings_values.indexOf("0;airbnb")
        locksettingsrecyclerView.adapter = LocksettingsAdapter(locksettings_values)

        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, resources.getString(R.string.general)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_nr, resources.getString(R.string.extension)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_integration, resources.getString(R.string.integration)))
        if (withDeleteHeader) {
            sections.add(SimpleSectionedRecyclerViewAdapter.Section(section_integration + 1, ""))
        }

        val simpleSectionedGridRecyclerViewAdapter = SimpleSectionedRecyclerViewAdapter(this, R.layout.section, R.id.section_text, locksettingsrecyclerView.adapter)
        simpleSectionedGridRecyclerViewAdapter.setSections(sections.toTypedArray())
        locksettingsrecyclerView.adapter = simpleSectionedGridRecyclerViewAdapter
    }

    /**
     * Creates a transparent dialog from the progress_dialog style that the user cannot cancel, and
     * shows it. Calling it again replaces the stored reference.
     */
    fun showloading() {
        progressDialog = android.app.Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    fun hideloading() {
        progressDialog?.dismiss()
    }

    /**
     * Lists running services through ActivityManager with no limit and compares each component's
     * class name with the given class. Every caller in this class passes this activity as context.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false when nothing is selected or no key matches. Otherwise it returns true when
     * mAllDevices_lastseen holds a non-null entry for the upper-case device ID; no age is checked
     * here.
     */
    fun islockinrange(): Boolean {
        if(MainActivity.rVkeys.isEmpty()) {
            return false
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            return false
        }

        return (MainActivity.mAllDevices_lastseen[key!!.deviceId.toUpperCase()] != null)
    }

    /**
     * Set once in onCreate from islockinrange. testrefresh uses it to decide whether to add family
     * rows, and deletelock uses it to choose between reset-and-delete and server-only delete.
     */
    var lockwasinrangewhenenteredsettings = false

    /**
     * Routes a tapped row to its screen using the "value" extra. Keys not listed, such as
     * batterylevel, do nothing. equals on a nullable String is null-safe, so a missing action or
     * value fails every comparison.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if (intent?.action.equals("LOCKSETTINGS_BR")) {
                if(value.equals("autounlock")) {
                    gotoautounlock()
                }
                else if(value.equals("autolock")) {
                    gotoautolock()
                }
                else if(value.equals("brake_and_go_back")) {
                    gotospring()
                }
                else if(value.equals("calibrate")) {
                    gotocalibrate()
                }
                else if(value.equals("lockname")) {
                    gotolockname()
                }
                else if(value.equals("relay1")) {
                    gotorelaistime1()
                }
                else if(value.equals("relay2")) {
                    gotorelaistime2()
                }
                else if(value.equals("relay2_delay")) {
                    gotorelaistime2_delay()
                }
                else if(value.equals("speed")) {
                    gotospeed()
                }
                else if(value.equals("deletelock")) {
                    deletelock()
                }
                else if(value.equals("blocked_to_blocked")) {
                    gotoblockedtoblocked()
                }
                else if(value.equals("widget")) {
                    gotowidget()
                }
                else if(value.equals("airbnb")) {
                    gotoairbnb()
                }
                else if(value.equals("firmware")) {
                    gotofirmware()
                }
                else if(value.equals("danapad")) {
                    gotodanapad()
                }
                else if(value.equals("timezone")) {
                    gototimezone()
                }
            }
        }
    }
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0. BluetoothGatt.STATE_DISCONNECTED is also 0, so a missing
            // extra ends like a plain disconnect: the dialog is hidden and nothing else happens.
            // Status 19 ends the same way. Any other status shows a toast and, if settings were
            // not loaded, builds the offline list.
            val errorcode = intent.getIntExtra("extra_disconnected_status", 0)
            // Runs for every disconnect status, so the loading dialog never stays up after the
            // link drops.
            hideloading()

            if (errorcode != BluetoothGatt.STATE_DISCONNECTED) {
                if (errorcode != 19) {

                    Toast.makeText(context, "Disconnect " + errorcode, Toast.LENGTH_SHORT).show()

                    if (loadsettingswassuccessful == false) {
                        showsettings_withoutlockinrange()
                    }

                }
            }
        }
    }

    /**
     * Requires configure permission. It sets newlockname to the current alias before opening
     * LocksettingsLocknameActivity. From then on, onStart and the back button treat the name as
     * pending, even if the user leaves it unchanged.
     */
    fun gotolockname() {
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (key!!.permissions.canLockConfigure() == true) {
            newlockname = key!!.alias

            val intent = Intent(this, LocksettingsLocknameActivity::class.java)
            startActivity(intent)
        }
        else {
            Toast.makeText(this, resources.getString(R.string.nopermission_change_lockname), Toast.LENGTH_LONG).show()

        }
    }

    /**
     * Opens without setting any flag, so returning from this screen triggers no refresh in
     * onStart. gotoairbnb, gotodanapad, gotowidget and gotofirmware behave the same.
     */
    fun gotoautounlock() {
        val intent = Intent(this, LocksettingsAutounlockActivity::class.java)
        startActivity(intent)
    }

    /**
     * Requires configure permission. It sets newtimezone from the key's JSON, first from the top
     * level and then from link, so a non-empty link timezone wins. Empty values leave it
     * unchanged, possibly null. The screen opens even if parsing fails.
     */
    fun gototimezone() {
        println("DEBUG body timeszones gototimezone")
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //Prüfe erlaubnis lock configure
        if (key!!.permissions.canLockConfigure() == true) {
            try {
                val mdlobjectjson = JSONObject(key!!.jsonObjectAsString)
                // Whenever a non-empty timezone is found, newtimezone becomes non-null, so the
                // back button will send it to the server.
                if (mdlobjectjson.has("timezone"))
                {
                    println("DEBUG body timeszones hast timezone")
                    val timezone = mdlobjectjson.getString("timezone")
                    if (timezone != "") {
                        newtimezone = timezone
                        println("DEBUG body timeszones timezone set: $timezone")
                    }
                }

                if (mdlobjectjson.has("link"))
                {
                    println("DEBUG body timeszones has link")
                    val mlinkobjectjson = JSONObject(mdlobjectjson.getString("link"))
                    if (mlinkobjectjson.has("timezone"))
                    {
                        val timezone = mlinkobjectjson.getString("timezone")
                        if (timezone != "") {
                            newtimezone = timezone
                            println("DEBUG body timeszones timezone set: $timezone")
                        }
                    }
                }


            }
            catch(ex: IOException) {
                ex.printStackTrace()
            }
            catch (ex: JSONException) {
                ex.printStackTrace()
            } catch(ex: NullPointerException) {
                ex.printStackTrace()
            }

            val intent = Intent(this, LocksettingsTimezone::class.java)
            startActivity(intent)
        }
        else {
            Toast.makeText(this, resources.getString(R.string.nopermission_change_timezone), Toast.LENGTH_LONG).show()

        }
    }

    fun gotoairbnb() {
        val intent = Intent(this, LocksettingsAirbnb::class.java)
        startActivity(intent)
    }

    fun gotodanapad() {
        val intent = Intent(this, LocksettingsDanapadActivity::class.java)
        startActivity(intent)
    }

    /**
     * Marks a lock-side change before opening the screen, so returning from it triggers
     * testrefresh and the back button runs savesettings. gotospring, the relay screens, gotospeed
     * and gotoblockedtoblocked do the same.
     */
    fun gotoautolock() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsAutoLockActivity::class.java)
        startActivity(intent)
    }
    fun gotospring() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsSpringActivity::class.java)
        startActivity(intent)
    }
    fun gotorelaistime1() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsRelaisTime1::class.java)
        startActivity(intent)
    }
    fun gotorelaistime2() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsRelaisTime2::class.java)
        startActivity(intent)
    }
    fun gotorelaistime2_delay() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsRelaisTime2Delay::class.java)
        startActivity(intent)
    }
    fun gotospeed() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsSpeedActivity::class.java)
        startActivity(intent)
    }

    fun gotoblockedtoblocked() {
        locksettingwaschanged = true
        val intent = Intent(this, LocksettingsBlockedToBlockedActivity::class.java)
        startActivity(intent)
    }

    /**
     * Also opened from onStart after a firmware upgrade. It sets no change flag, so returning from
     * it does not rebuild the rows.
     */
    fun gotocalibrate() {
        val intent = Intent(this, LocksettingsCalibrateActivity::class.java)
        startActivity(intent)
    }
    fun gotowidget() {
        val intent = Intent(this, LocksettingsWidget::class.java)
        startActivity(intent)
    }

    fun gotofirmware() {
        val intent = Intent(this, LocksettingsFirmwareupgrade::class.java)
        startActivity(intent)
    }

    /**
     * Chooses a dialog based on the in-range state captured in onCreate. In range, confirming
     * resets through resetanddeletelock; otherwise it offers server-only deletion through
     * deletelock_final. The cancel buttons have empty handlers and only close the dialog.
     */
    fun deletelock() {

        if (lockwasinrangewhenenteredsettings == true) {
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage(resources.getString(R.string.deletequestion))
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which -> })

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.confirmdelete),
                    DialogInterface.OnClickListener { dialog, which ->

                        resetanddeletelock()

                    })
            dialog.show()
        }
        else {
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage(resources.getString(R.string.deletelocknotinrange))
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which -> })

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.deleteanyway),
                    DialogInterface.OnClickListener { dialog, which ->
                        deletelock_final()
                    })
            dialog.show()
        }

    }

    /**
     * V3 keys skip the reset and go straight to deletelock_final. Other keys pass the same guards
     * as loadsettingsfromlock, save the decrypted user token with User.saveAuthenticationToken,
     * and then connect with ResetAndDeleteLockCallback.
     */
    fun resetanddeletelock() {

        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        //V3-Locks werden ohne Reset direkt gelöscht
        if (key!!.type == DLKey.DLKeyType.V3) {
            // Deletion on the server only, through the same confirmation-free path as "delete
            // anyway".
            deletelock_final()
            return
        }

        val dlDevice = MainActivity.mAllDevices[key?.deviceId?.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val mMacAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId?.toUpperCase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, mMacAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()

            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()

            return
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // The token is stored encrypted in preferences. An empty value skips saving the token, but
        // the connection still goes ahead.
        val sharedPreferences = getSharedPreferences("myprefs", 0)
        var gotutleUsertokenEncrypted = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (gotutleUsertokenEncrypted?.length!! > 0) {
            /*** decrypt usertoken ***/
            var password = resources.getString(R.string.dana_blue)
            // The decryption password is built from a string resource by reversing it, cutting it
            // and reordering the pieces. deletelock_final and change_lockname_and_finish decrypt
            // the same stored token with the same steps, so all three must stay identical.
            var password2 = password.reversed().toString()
            var password3 = password2.removeRange(0,5).toString()
            var password4 = password3.removeRange(0,5).toString()
            var password5 = password3.removeRange(5,password3.length).toString()
            var passwordfinal = "LnzPr" + password5.reversed().toString() + password4
            // AesCbcWithIntegrity builds keys from the password, parses the stored string into
            // cipher text, IV and MAC, and decrypts it into the plain token.
            var keys = AesCbcWithIntegrity.keys(passwordfinal)
            var fulltokenobject = AesCbcWithIntegrity.CipherTextIvMac(gotutleUsertokenEncrypted)

            var gotutleUserToken = AesCbcWithIntegrity.decryptString(fulltokenobject, keys)

            User.saveAuthenticationToken(this, gotutleUserToken);
        }

        showloading()

        //wenn wir hier sind, dann können wir connecten
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null) {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // ResetAndDeleteLockCallback receives this activity and the device. The busy flag is already
        // set, as in the other BLE paths.
        mService?.bleConnect(dlDevice.macAddress, key!!.type, 2, ResetAndDeleteLockCallback(this, dlDevice!!))

    }

    /**
     * Offers server-only deletion after a failed reset; cancel only closes the dialog.
     */
    fun resetfailed_deleteanyway() {
        val dialog = android.app.AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(resources.getString(R.string.attention))
        dialog.setMessage(resources.getString(R.string.deletelockfailtoreset))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, which -> })

        dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.deleteanyway),
                DialogInterface.OnClickListener { dialog, which ->
                    deletelock_final()
                })
        dialog.show()
    }

    /**
     * Sends a DELETE for the selected device to the server, using the decrypted token as a Bearer
     * header. The reply goes to DeletelockFinalCallback. With no selection or key, it shows a
     * toast and finishes.
     */
    fun deletelock_final() {
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The loading dialog is shown only when a stored token lets the request be sent.
        val sharedPreferences = getSharedPreferences("myprefs", 0)
        var gotutleUsertokenEncrypted = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (gotutleUsertokenEncrypted?.length!! > 0) {
            /*** decrypt usertoken ***/
            var password = resources.getString(R.string.dana_blue)
            var password2 = password.reversed().toString()
            var password3 = password2.removeRange(0,5).toString()
            var password4 = password3.removeRange(0,5).toString()
            var password5 = password3.removeRange(5,password3.length).toString()
            var passwordfinal = "LnzPr" + password5.reversed().toString() + password4
            var keys = AesCbcWithIntegrity.keys(passwordfinal)
            var fulltokenobject = AesCbcWithIntegrity.CipherTextIvMac(gotutleUsertokenEncrypted)

            var gotutleUserToken = AesCbcWithIntegrity.decryptString(fulltokenobject, keys)

            showloading()

            // Uses the device ID exactly as stored in rVkeys, not the key's own deviceId; the two
            // match only when case is ignored.
            val url2 = danaserver + "/ekey/v2/locks/" + deviceId
            OkHttpClient().newCall(Request.Builder()
                    .url(url2)
                    .delete()
                    .addHeader("Authorization", "Bearer " + gotutleUserToken)
                    .build())
                    .enqueue(DeletelockFinalCallback(this))
        }

    }

    /**
     * Runs the same guard chain as loadsettingsfromlock, minus the permission check and the
     * offline fallback, then connects with SaveSettingsCallback. A failed guard shows a toast and
     * leaves the screen open with the change still marked.
     */
    fun savesettings() {
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[key?.deviceId?.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()

            return
        }
        val mMacAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId?.toUpperCase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, mMacAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()

            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()

            return
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // Shown only after every guard has passed, so a failed guard never leaves a dialog that
        // cannot be cancelled.
        showloading()

        //wenn wir hier sind, dann können wir connecten
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            if (mService == null) {
                hideloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
                return
            }
            mService?.bleConnect(dlDevice.macAddress, key!!.type, 2, SaveSettingsCallback(this, dlDevice!!))
    }

    /**
     * Makes the same decision as the back button's else branch. A pending name or timezone is sent
     * through change_lockname_and_finish; otherwise the activity finishes directly.
     */
    fun check_if_lockname_should_be_changed() {
        //wenn Lockname oder Timezone geändert wurde, muss der neue Wert gespeichert werden
        if (newlockname != null) {
            change_lockname_and_finish()
        }
        else if (newtimezone != null) {
            change_lockname_and_finish()
        }
        else {
            finish()
        }
    }

    /**
     * Sends the pending name and/or timezone to the lock's server record with PUT and passes the
     * reply to ChangeLocknameCallback. With no selection or no key, it finishes at once.
     */
    fun change_lockname_and_finish() {
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val deviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach {
            if (it.deviceId.toUpperCase() == deviceId.toUpperCase()) {
                key = it
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The dialog is shown only when a stored token lets the request be sent; otherwise the
        // activity finishes.

        val sharedPreferences = getSharedPreferences("myprefs", 0)
        var gotutleUsertokenEncrypted = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (gotutleUsertokenEncrypted?.length!! > 0) {
            /*** decrypt usertoken ***/
            var password = resources.getString(R.string.dana_blue)
            var password2 = password.reversed().toString()
            var password3 = password2.removeRange(0,5).toString()
            var password4 = password3.removeRange(0,5).toString()
            var password5 = password3.removeRange(5,password3.length).toString()
            var passwordfinal = "LnzPr" + password5.reversed().toString() + password4
            var keys = AesCbcWithIntegrity.keys(passwordfinal)
            var fulltokenobject = AesCbcWithIntegrity.CipherTextIvMac(gotutleUsertokenEncrypted)

            var gotutleUserToken = AesCbcWithIntegrity.decryptString(fulltokenobject, keys)

            //Entweder nur lockname oder nur timezone oder beides

            var loosePermissionMap: JSONObject = JSONObject(mapOf(
                    "name" to newlockname))

            // The body holds only the fields that are set. For example, name "Front" with no
            // timezone gives {"name":"Front"}, and both set gives both fields. Callers in this
            // class reach this only when at least one is set.
            if (newlockname != null && newtimezone != null) {
                loosePermissionMap = JSONObject(mapOf(
                        "name" to newlockname,
                        "timezone" to newtimezone))
            }
            else if (newlockname != null) {
                loosePermissionMap = JSONObject(mapOf(
                        "name" to newlockname))
            }
            else if (newtimezone != null) {
                loosePermissionMap = JSONObject(mapOf(
                        "timezone" to newtimezone))
            }


            // The body is sent as UTF-8 JSON built from the selected map.
            val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), loosePermissionMap.toString())

            showloading()

            // This URL uses key.deviceId, while deletelock_final uses the ID from rVkeys; the two
            // are equal when case is ignored.
            val url2 = danaserver + "/ekey/v2/locks/" + key!!.deviceId
            OkHttpClient().newCall(Request.Builder()
                    .url(url2)
                    .put(body)
                    .addHeader("Authorization", "Bearer " + gotutleUserToken)
                    .build())
                    .enqueue(ChangeLocknameCallback(this))
        }
        else {
            finish()
        }
    }

}
