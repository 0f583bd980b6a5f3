/*
 * Shows the access log of the currently selected lock. `onCreate` calls `getlog`, which finds the
 * selected `DLKey` in `MainActivity`'s shared lists and decrypts the stored user token. It then
 * fetches the device's activities from the server on an OkHttp background thread. Every UI change
 * is posted back with `runOnUiThread`. On success, `createlogtable` sorts the activities newest
 * first, groups them by calendar day and wraps the list adapter in a sectioned adapter with day
 * headers. A 401 triggers a token refresh and a full retry of `getlog`.
 */
package com.gallanor.danalockde.locklog

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SimpleSectionedRecyclerViewAdapter
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ll_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_locklog

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class locklogActivity : AppCompatActivity() {

    /**
     * Parsed server response, set on the UI thread just before `createlogtable` reads it; null
     * until the first successful fetch.
     */
    var mlocklogs: mc_locklog? = null
    private var progressDialog: Dialog? = null
    /**
     * Accumulates activities across calls to `createlogtable`; nothing here clears it.
     */
    var locklog_values: ArrayList<ll_activity> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locklog)

        // Custom fonts are not applied in the gerdalock build
        if ("gerdalock" != "gerdalock") {
            val typeface_light = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf");

            val locklog_header: TextView = findViewById(R.id.locklog_header)
            locklog_header.typeface = typeface_light

            val locklog_lockname: TextView = findViewById(R.id.locklog_lockname)
            locklog_lockname.typeface = typeface_light
        }

        // Started before the back button is wired, so the fetch begins as soon as the layout is
        // set.
        getlog()

        val mlocklog_btn_back: ImageButton = findViewById(R.id.btn_back_locklog)
        mlocklog_btn_back.setOnClickListener {
            finish()
        }

    }


    /**
     * Resolves the selected lock, shows its alias, then issues the request; every early exit hides
     * the loading dialog even though it may not have been shown yet.
     */
    fun getlog() {
        var rVkey: DLKey? = null
        // Guards the index lookup below against an empty selection list.
        if (MainActivity.rVkeys.isEmpty() ) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            hideloading()
            return
        }

        // The selected entry is a device id string; it is reused unchanged in the request URL.
        var rVKeyString = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        // Case-insensitive match on device id; if several keys match, the last one wins because
        // the loop never breaks.
        for (key in MainActivity.mKeys ) {
            if (key.deviceId.toUpperCase() == rVKeyString.toUpperCase()) {
                rVkey = key
            }
        }

        if (rVkey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            hideloading()
            return
        }

        val locklog_lockname: TextView = findViewById(R.id.locklog_lockname)
        locklog_lockname.text = rVkey.alias

        // Shown only after the key checks pass, so the early returns above never leave a dialog
        // open.
        showloading()

        var sharedPreferences = this.getSharedPreferences("myprefs", 0)
        // The token is stored encrypted; an empty default means the whole request block below is
        // skipped.
        var usertokenstore = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")

        if (usertokenstore.length > 0) {
                // The passphrase is assembled from a fixed prefix plus pieces of the reversed
                // `dana_blue` resource: five characters are dropped, the next five (re-reversed)
                // form the middle, and the remainder after them forms the end.
                var keybuildstring = resources.getString(R.string.dana_blue)
                keybuildstring = keybuildstring.reversed()
                keybuildstring = keybuildstring.removeRange(0,5)
                val keybuildend = keybuildstring.removeRange(0,5)
                keybuildstring = keybuildstring.removeRange(5, keybuildstring.length)
            val keys = AesCbcWithIntegrity.keys("LnzPr" + keybuildstring.reversed() + keybuildend)
            // The stored string is parsed as a `CipherTextIvMac` and decrypted with keys derived
            // from that passphrase, yielding the bearer token.
            val usertoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertokenstore), keys)
            // The device id from the selection list is inserted verbatim into the activities
            // endpoint path.
            var url = "$danaserver/ekey/v3/devices/$rVKeyString/activities"
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $usertoken")
                    .build()


            // `enqueue` runs the callbacks off the main thread, which is why every view or Toast
            // call below is wrapped in `runOnUiThread`.
            client.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call?, response: okhttp3.Response?) {
                    // Dismissed for every response code, before the body is examined.
                    runOnUiThread { hideloading() }

                    // The body is read here on the background thread; it can be consumed only
                    // once, so it is kept in a local for the UI-thread parse.
                    val bodyPretty = response?.body()?.string()
                    if (response != null && response.code() == 200) {
                        runOnUiThread {
                            val gson = GsonBuilder().create()
                            // Gson maps the JSON onto `mc_locklog`; the field is assigned and then
                            // immediately used by `createlogtable` on the same UI-thread block.
                            mlocklogs = gson.fromJson(bodyPretty, mc_locklog::class.java)
                            createlogtable()
                        }
                    } else if (response != null && response.code() == 401) {


                        // After a successful token refresh, the whole of `getlog` runs again,
                        // including the key lookup, the `showloading` call and a fresh request.
                        SDUhelperclass.getnewuseraccesstoken("getlog") { successful, message ->
                            if (successful) {
                                // call getlog again
                                runOnUiThread {
                                    getlog()
                                }
                            } else {
                                // send error message
                                runOnUiThread {
                                    Toast.makeText(this@locklogActivity, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                    }  else {
                        runOnUiThread {
                            // Any other code, for example 500, is only reported; no retry is made.
                            Toast.makeText(this@locklogActivity, "Error ${response?.code()}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    // Network failures hide the dialog, are logged to stdout and are reported to
                    // the user with a short message.
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(this@locklogActivity, "Error $e", Toast.LENGTH_SHORT).show()
                    }
                    println("onFailure did not get log. Error $e")
                }
            })
        } else {
            hideloading()
        }
    }

    /**
     * Must run on the UI thread because it replaces the `RecyclerView`'s adapter and layout
     * manager.
     */
    fun createlogtable() {

        if (mlocklogs == null) return

        for (key in mlocklogs!!.activities) {
            locklog_values.add(key)
        }

        // Sorted newest first; entries from the same day are therefore contiguous, which the
        // section positions below rely on.
        val sortedvalues = locklog_values.sortedBy { it.timestamp }.reversed()

        // A plain adapter is set first; further down it is read back and wrapped by the sectioned
        // adapter.
        findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter = locklogAdapter(sortedvalues)

        val context = this
        findViewById<RecyclerView>(R.id.locklogrecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)


        var sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        var todaystring = SimpleDateFormat("dd.MM").format(Date())

        // Each `Calendar` is shifted back by whole days from the current moment in the default
        // time zone, giving the dates of the six most recent days.
        var today = Calendar.getInstance()
        var yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_YEAR,-1)

        var twodaysago = Calendar.getInstance()
        twodaysago.add(Calendar.DAY_OF_YEAR,-2)

        var threedaysago = Calendar.getInstance()
        threedaysago.add(Calendar.DAY_OF_YEAR,-3)

        var fourdaysago = Calendar.getInstance()
        fourdaysago.add(Calendar.DAY_OF_YEAR,-4)

        var fivedaysago = Calendar.getInstance()
        fivedaysago.add(Calendar.DAY_OF_YEAR,-5)

        var logentries_today: MutableList<ll_activity> = mutableListOf()
        var logentries_yesterday: MutableList<ll_activity> = mutableListOf()
        var logentries_twodaysago: MutableList<ll_activity> = mutableListOf()
        var logentries_threedaysago: MutableList<ll_activity> = mutableListOf()
        var logentries_fourdaysago: MutableList<ll_activity> = mutableListOf()
        var logentries_fivedaysago: MutableList<ll_activity> = mutableListOf()
        var logentries_before: MutableList<ll_activity> = mutableListOf()

        for (key in sortedvalues) {

            val mendpointday = key.timestamp
            // Because the timestamp is in seconds, 1700000000 becomes 1700000000000 ms.
            val date = Date(mendpointday * 1000L) // *1000 converts seconds to milliseconds
            val sdf = SimpleDateFormat("dd.MM.yyyy") // the format of your date
            val result = sdf.format(date)
            val todaystring = SimpleDateFormat("dd.MM.yyyy").format(today.time) // the format of your date
            val yesterdaystring = SimpleDateFormat("dd.MM.yyyy").format(yesterday.time) // the format of your date
            val twodaysagostring = SimpleDateFormat("dd.MM.yyyy").format(twodaysago.time) // the format of your date
            val threedaysagostring = SimpleDateFormat("dd.MM.yyyy").format(threedaysago.time) // the format of your date
            val fourdaysagostring = SimpleDateFormat("dd.MM.yyyy").format(fourdaysago.time) // the format of your date
            val fivedaysagostring = SimpleDateFormat("dd.MM.yyyy").format(fivedaysago.time) // the format of your date

            // Each entry goes into the first bucket whose `dd.MM.yyyy` date string matches its
            // own; any date older than five days, or one that matches none of them, falls into
            // "before".
            when {

                result == todaystring -> logentries_today.add(key)
                result == yesterdaystring -> logentries_yesterday.add(key)
                result == twodaysagostring -> logentries_twodaysago.add(key)
                result == threedaysagostring -> logentries_threedaysago.add(key)
                result == fourdaysagostring -> logentries_fourdaysago.add(key)
                result == fivedaysagostring -> logentries_fivedaysago.add(key)
                else -> logentries_before.add(key)
            }
        }

        // Each position is the running count of entries in the earlier buckets. For example, with
        // 3 entries today, 0 yesterday and 2 from two days ago, the yesterday position is 3, the
        // two-days position is 3 and the three-days position is 5.
        val positionTODAY= 0
        val positionYESTERDAY = logentries_today.size + positionTODAY
        val positionTWODAYS = logentries_yesterday.size + positionYESTERDAY
        val positionTHREEDAYS = logentries_twodaysago.size+ positionTWODAYS
        val positionFOURDAYS = logentries_threedaysago.size+ positionTHREEDAYS
        val positionFIVEDAYS = logentries_fourdaysago.size+positionFOURDAYS
        val positionBEFORE = logentries_fivedaysago.size+positionFIVEDAYS

        // A header is added only for non-empty buckets, so empty days never produce a header, even
        // when their position equals the next bucket's.
        if (logentries_today.size != 0){ sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(0, resources.getString(R.string.today))) }
        if (logentries_yesterday.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionYESTERDAY, resources.getString(R.string.yesterday))) }
        if (logentries_twodaysago.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionTWODAYS, resources.getString(R.string.twodaysago))) }
        if (logentries_threedaysago.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionTHREEDAYS, resources.getString(R.string.threedaysago))) }
        if (logentries_fourdaysago.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionFOURDAYS, resources.getString(R.string.fourdaysago))) }
        if (logentries_fivedaysago.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionFIVEDAYS, resources.getString(R.string.fivedaysago))) }
        if (logentries_before.size != 0) { sections!!.add(SimpleSectionedRecyclerViewAdapter.Section(positionBEFORE, resources.getString(R.string.before))) }

        // Wraps the plain adapter set above, so this must come after it; the sections are given
        // before the sectioned adapter is attached.
        val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(context, R.layout.section, R.id.section_text,
                findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter)
        mSectionedAdapter!!.setSections(sections.toTypedArray())
        findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter = mSectionedAdapter

    }


    /**
     * Each call builds a new non-cancelable dialog and overwrites the reference, so `hideloading`
     * can dismiss only the latest one.
     */
    fun showloading() {

        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * A no-op when `showloading` has not run, because of the null-safe call.
     */
    fun hideloading() {
        progressDialog?.dismiss()
    }

}
