/*
 * Populates a lock-user edit screen from the lu_activity held in mlockuser, using the key lists
 * shared on MainActivity. refreshUI first needs a non-empty MainActivity.rVkeys and a non-null
 * mlockuser. It then picks one of four display paths: admin when role is "AL", otherwise permanent
 * when start is "0", time-limited when weekdays is empty, and recurring otherwise. Every path sets
 * the remote-access switch and the key-interval label. The time-limited and recurring paths also
 * fill the start and end fields, and recurring marks the weekday buttons and flags.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the user being edited and the weekday selection in fields. refreshUI reads only mlockuser
 * and writes the other fields plus the views.
 */
class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Stays null until assigned elsewhere. While it is null, refreshUI returns before touching any
     * view, so it must be set before refreshUI is called.
     */
    private var mlockuser: lu_activity? = null
    /**
     * Copy of mlockuser.interval taken at the start of each refreshUI run. It stays null if the
     * user has no interval.
     */
    private var keyrefreshrate: String? = null
    /**
     * The weekday flags start as null, and refreshUI only ever sets them to true. A day absent
     * from weekdays keeps its earlier value, and a second refreshUI never clears a day set by the
     * first.
     */
    private var monday: Boolean? = null
    private var tuesday: Boolean? = null
    private var wednesday: Boolean? = null
    private var thursday: Boolean? = null
    private var friday: Boolean? = null
    private var saturday: Boolean? = null
    private var sunday: Boolean? = null

	
	 // Fills the screen from the lock user's role, access mode, weekdays, dates and key interval
	 fun refreshUI() {
        // With no selected-key list there is no device id to read at the next step. The method
        // shows a short toast and stops, leaving the screen as it was.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(
                this@LockusersEdituserActivity,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // rVkeys_selected must be a valid index into rVkeys, or this lookup throws.
        val rVkeydevid = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        for (key in MainActivity.mKeys) {
            // Both ids are upper-cased, so "ab12" and "AB12" count as the same device.
            if (key.deviceId.toUpperCase() == rVkeydevid.toUpperCase()) {
                if (key.type === DLKey.DLKeyType.V3) {
                }
            }
        }

        // This check runs after the key scan, so a null user still gets that scan but no view
        // updates.
        if (mlockuser == null) {
            return
        }

        // This copy is taken before the role check, so it is filled on every path, admin included.
        keyrefreshrate = this.mlockuser?.interval

        //Check access role
        if (this.mlockuser?.role == "AL") {
            //Admin
            fun_isAdmin()
            //set values
            if (this.mlockuser?.remote == 1) {
                // The switch is on only when remote equals 1. Any other value, including null,
                // turns it off.
                findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
            } else {
                findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
            }
            //Refresh rates
            if (this.mlockuser?.interval == "900") {
                // The interval is compared as a string with exact equality. "900" selects
                // interval_15min and "3600" selects interval_1hour. A value outside the seven
                // listed strings leaves the label showing whatever text it had before.
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_15min)
            } else if (this.mlockuser?.interval == "3600") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1hour)
            } else if (this.mlockuser?.interval == "86400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_24hours)
            } else if (this.mlockuser?.interval == "604800") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1week)
            } else if (this.mlockuser?.interval == "2678400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1month)
            } else if (this.mlockuser?.interval == "16070400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_6month)
            } else if (this.mlockuser?.interval == "31536000") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1year)
            }
        } else {
            //Check Accessmode
            if (this.mlockuser?.start == "0") {
                // start "0" is tested before weekdays. A non-admin user with start "0" is shown as
                // permanent even when weekdays is set, and no dates are written.
                fun_LU_selector_permanent()
                if (this.mlockuser?.remote == 1) {
                    findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                } else {
                    findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                }
                //Refresh rates
                if (this.mlockuser?.interval == "900") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_15min)
                } else if (this.mlockuser?.interval == "3600") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1hour)
                } else if (this.mlockuser?.interval == "86400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_24hours)
                } else if (this.mlockuser?.interval == "604800") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1week)
                } else if (this.mlockuser?.interval == "2678400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1month)
                } else if (this.mlockuser?.interval == "16070400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_6month)
                } else if (this.mlockuser?.interval == "31536000") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1year)
                }
            } else {
                // An empty weekdays string selects time-limited. Any non-empty string, such as
                // "mon,fri", selects recurring.
                if (this.mlockuser?.weekdays == "") {
                    //TIME LIMITED
                    fun_LU_selector_timelimited()
                    // Both formatters use the device's default time zone. The same timestamp can
                    // therefore show a different date and time on phones set to different zones.
                    val tsdf = SimpleDateFormat("dd.MM.yyyy")
                    val ttsdf = SimpleDateFormat("HH:mm")
                    // start and end are seconds since the epoch held as strings, multiplied by
                    // 1000 for Date's milliseconds. For example, "86400" becomes Date(86400000),
                    // which formats as 02.01.1970 and 00:00 in UTC. A non-numeric string makes
                    // parseLong throw.
                    val dstart = Date(java.lang.Long.parseLong(this.mlockuser?.start) * 1000)
                    findViewById<TextView>(R.id.btn_LU_datestart).text = tsdf.format(dstart)
                    findViewById<TextView>(R.id.btn_LU_timestart).text = ttsdf.format(dstart)
                    // The end field gets the same seconds-to-milliseconds conversion, shown with
                    // the same two formatters, so start and end always read in matching formats.
                    val dend = Date(java.lang.Long.parseLong(this.mlockuser?.end) * 1000)
                    findViewById<TextView>(R.id.btn_LU_dateend).text = tsdf.format(dend)
                    findViewById<TextView>(R.id.btn_LU_timeend).text = ttsdf.format(dend)
                    //set values
                    if (this.mlockuser?.remote == 1) {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                    } else {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                    }
                    //Refresh rates
                    if (this.mlockuser?.interval == "900") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_15min)
                    } else if (this.mlockuser?.interval == "3600") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1hour)
                    } else if (this.mlockuser?.interval == "86400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_24hours)
                    } else if (this.mlockuser?.interval == "604800") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1week)
                    } else if (this.mlockuser?.interval == "2678400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1month)
                    } else if (this.mlockuser?.interval == "16070400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_6month)
                    } else if (this.mlockuser?.interval == "31536000") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1year)
                    }
                } else {
                    //RECURRING
                    fun_LU_selector_recurring()
                    // Matching uses substring containment, so the separators and order in weekdays
                    // do not matter. "fri,mon" lights the Monday and Friday buttons and sets only
                    // those two flags. Buttons for absent days keep their current image.
                    if (this.mlockuser?.weekdays!!.contains("mon")) {
                        monday = true
                        findViewById<ImageButton>(R.id.btn_LU_monday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("tue")) {
                        tuesday = true
                        findViewById<ImageButton>(R.id.btn_LU_tuesday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("wed")) {
                        wednesday = true
                        findViewById<ImageButton>(R.id.btn_LU_wednesday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("thu")) {
                        thursday = true
                        findViewById<ImageButton>(R.id.btn_LU_thursday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("fri")) {
                        friday = true
                        findViewById<ImageButton>(R.id.btn_LU_friday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("sa")) {
                        saturday = true
                        findViewById<ImageButton>(R.id.btn_LU_saturday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("sun")) {
                        sunday = true
                        findViewById<ImageButton>(R.id.btn_LU_sunday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    // On the recurring path only the dates come from the start and end timestamps.
                    // The times shown below come from separate daily fields.
                    val tsdf = SimpleDateFormat("dd.MM.yyyy")
                    findViewById<TextView>(R.id.btn_LU_datestart).text =
                        tsdf.format(Date(java.lang.Long.parseLong(this.mlockuser?.start) * 1000))
                    findViewById<TextView>(R.id.btn_LU_dateend).text =
                        tsdf.format(Date(java.lang.Long.parseLong(this.mlockuser?.end) * 1000))
                    // dailystart and dailyend are copied into the time views as they are, without
                    // parsing or formatting. The screen shows exactly the strings the user object
                    // holds.
                    findViewById<TextView>(R.id.btn_LU_timestart).text = this.mlockuser?.dailystart
                    findViewById<TextView>(R.id.btn_LU_timeend).text = this.mlockuser?.dailyend
                    //set values
                    if (this.mlockuser?.remote == 1) {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                    } else {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                    }
                    //Refresh rates
                    if (this.mlockuser?.interval == "900") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_15min)
                    } else if (this.mlockuser?.interval == "3600") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1hour)
                    } else if (this.mlockuser?.interval == "86400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_24hours)
                    } else if (this.mlockuser?.interval == "604800") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1week)
                    } else if (this.mlockuser?.interval == "2678400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1month)
                    } else if (this.mlockuser?.interval == "16070400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_6month)
                    } else if (this.mlockuser?.interval == "31536000") {
                        // "31536000" is the last string mapped, to interval_1year. After this the
                        // method ends with no further view updates on any path.
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1year)
                    }
                }

            }
        }
    }


}
