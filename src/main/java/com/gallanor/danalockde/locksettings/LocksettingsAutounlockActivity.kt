/*
 * Lets the user turn auto-unlock on or off for the lock currently selected in MainActivity, and
 * keeps that lock's tap-to-unlock and beacon settings. Turning the switch on shows a map panel
 * that follows the device's position. Confirming runs a location-mode check, a
 * battery-optimization check, a permission check and a last-location fetch, in that order, and
 * ends in a Play services geofence whose request ID is the lock's upper-cased name. Each lock's
 * settings live in the "myprefs" string sets as "NAME;lat;long", "NAME" and "NAME;beacon" entries.
 * Turning the switch off removes the geofence and that lock's entry. Pausing the screen saves the
 * tap-to-unlock switch and the beacon value.
 */
package com.gallanor.danalockde.locksettings

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.gallanor.danalockde.AC_GeofenceRadiusDefault
import com.gallanor.danalockde.GeofenceReceiver
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.OreoGeofenceService
import com.gallanor.danalockde.R
import kotlinx.android.synthetic.main.activity_locksettingsautounlock.*

class LocksettingsAutounlockActivity : AppCompatActivity(), LocationListener, OnMapReadyCallback {

    // Created lazily in onCreate. The activity itself is registered as the listener for both the
    // network and GPS providers, so every fix reaches onLocationChanged.
    var locationManager: LocationManager? = null

    companion object {
        /**
         * Lives in the companion object, so it outlasts any one instance of this screen.
         * checkifbeaconisstored fills it, onResume shows it, and onPause turns it into a stored
         * "NAME;beacon" entry or removes that entry when it is empty.
         */
        var AU_beacon_value : String = ""
    }

    private lateinit var mapView : MapView
    // Assigned only in onMapReady, which is why every map update first checks
    // ::mMap.isInitialized.
    lateinit var mMap: GoogleMap
    // The marker and circle are created together on the first fix and only moved afterwards, so
    // both are null or both are set.
    var mMarker: Marker?=null
    var mMarkerOptions: MarkerOptions?=null
    var mCircle: Circle?=null
    private lateinit var mFusedLocationClient: FusedLocationProviderClient


    // The order of steps here matters. The switch is set from the stored state before its change
    // listener is attached, so restoring "on" does not open the map panel or remove a geofence.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlock)

        val apptypeface = "gerdalock"
        if(apptypeface!="gerdalock"){
            val typeface= Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val txt_autounlock_header=findViewById<TextView>(R.id.locksettings_autounlock_header)
            txt_autounlock_header.setTypeface(typeface)
        }

        btn_back_locksettings_au.setOnClickListener {
            this@LocksettingsAutounlockActivity.finish()
        }
        //---------------- INITIALIZE GEOFENCE -----------------------
        // Initialize the Geofence
        mGeofencingClient = LocationServices.getGeofencingClient(this)

        // Default state. It is turned on below only if a currentAUlocks entry starts with this
        // lock's name.
        autounlock_active_switch.isChecked = false

        //------------------ GET ACTIVE LOCK NAME ----------------
        if(MainActivity.rVkeys==null){Toast.makeText(this,"rVkeys == null",Toast.LENGTH_LONG).show()}
        // The selected lock is identified by its upper-cased name. The same name is the geofence
        // request ID and the first field of every preference entry in this class.
        val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
        val rvdata_name = rvdata_temp.toUpperCase()
        // Empty fallback used when the stored set is null or empty, so the loop below simply finds
        // nothing.
        var set: MutableSet<String> = HashSet<String>()



        // Opens the expert settings screen. Nothing is passed along, so that screen must read the
        // selection from MainActivity itself.
        btn_au_expert.setOnClickListener{
            val intent = Intent(this@LocksettingsAutounlockActivity, LocksettingsAutounlockExpertActivity::class.java)
            startActivity(intent)
        }

        //CHECK IF CURRENT LOCK IS SET TO AUTOUNLOCK
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Entries have the form "NAME;lat;long". Entries with fewer than two fields are skipped.
        var currentAUlocks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet<String>())
        if(currentAUlocks ==null || currentAUlocks.isEmpty()){currentAUlocks =set} //set to hashset(); if null
        for (currentAUlocks_entry in currentAUlocks){
            val split_currentAUlocks_entry = currentAUlocks_entry.split(";")
            if(split_currentAUlocks_entry.size >=2){
                // Only the name field is compared. For a lock called "gate", an entry
                // "GATE;48.1;11.5" turns the switch on.
                if(split_currentAUlocks_entry[0] == rvdata_name){
                    autounlock_active_switch.isChecked = true
                }
            }
        }
        //----------------------- GET MAPS  -------------------------
        // Initialize the Map
        mapView = findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded by hand. onCreate here pairs with the
        // onResume, onPause and onDestroy forwards further down.
        mapView!!.onCreate(savedInstanceState);

        // Returns at once. onMapReady later supplies mMap, and location updates that arrive
        // earlier are ignored.
        mapView!!.getMapAsync(this);


        //----------  VISIBILITY SOFT SET AND HIDE OTHER ITEMS---------------
        // Hide Map
        mapConstraintLayout.visibility = View.GONE


        // ----------  GET LAST LOCATION FOR MAP --------------------------

        getlastlocationformap()

        //-----------  ON/OFF SWITCH -------------------------------------
        autounlock_active_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            mGeofenceList.clear()
            // Any isChecked change runs this listener, including the ones made in code. A failed
            // check or a cancelled map sets it false and so also runs removegeofence, and a failed
            // removal sets it true and shows the map panel again. mGeofenceList is cleared first
            // so the next request holds only the geofence built after this toggle.
            if(isChecked){
                // show map
                mapConstraintLayout.visibility = View.VISIBLE

            }
            else{
                //delete geofence

                removegeofence()
            }
        }


        //-----------------------  BEACON ----------------------------------
        txt_beacon.setOnClickListener{
            // open Beacon Settings
            val intent = Intent(this@LocksettingsAutounlockActivity, LocksettingsAutounlockBeacon::class.java)
            // The beacon screen is opened without extras. The label is refreshed in onResume from
            // AU_beacon_value when this screen returns.
            startActivity(intent)
        }
        //------------------  MAP BUTTONS --------------------------------

        btn_locationok.setOnClickListener{
            mapConstraintLayout.visibility = View.GONE
            // Hiding the panel comes first. Each check inside locationisOKgoAhead that fails sets
            // the switch back to false.
            locationisOKgoAhead()
        }

        btn_locationcancel.setOnClickListener{
            mapConstraintLayout.visibility = View.GONE
            // Cancelling turns the switch off, and through the listener that also runs
            // removegeofence for this lock.
            autounlock_active_switch.isChecked = false
        }

        //----------------------- Request Location Update
        if (locationManager == null) {
            // The application context is used for the service lookup.
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        }

        try {
            if (locationManager != null) {
                // INTERVAL and DISTANCE are property initializers declared further down. They are
                // already set here because initializers run when the object is constructed, before
                // onCreate. Updates arrive at most every 1000 ms and only after a move of at least
                // 1 m.
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL, DISTANCE, this)

            }
        } catch (ex: SecurityException) {
            Toast.makeText(this,"Fail to request location update " + ex, Toast.LENGTH_LONG).show()
        } catch (ex: IllegalArgumentException) {
            Toast.makeText(this,"Network provider does not exist " + ex, Toast.LENGTH_LONG).show()
        }



        // GPS is requested separately from the network provider, so a missing or refused network
        // provider does not stop GPS updates. Each has its own catch and toast.
        try {
            if (locationManager != null) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER,INTERVAL, DISTANCE, this)
            }
        } catch (ex: SecurityException) {
            Toast.makeText(this,"Fail to request location update2 " + ex, Toast.LENGTH_LONG).show()
        } catch (ex: IllegalArgumentException) {
            Toast.makeText(this,"Network provider does not exist2 " + ex, Toast.LENGTH_LONG).show()
        }



        //Check if tap to unlock is checked for the current lock
        checkiftaptounlock()

        //Check if beacon is stored and set it as AU_beacon_value
        checkifbeaconisstored()
    }

    // Returns true when the system still applies battery optimization to this app. Below API 23
    // the platform call does not exist, so the method always returns false there.
    fun checkBatteryOptimized(): Boolean{
        var  batteryOptOn = false
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packagename = applicationContext.packageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptOn = !pm.isIgnoringBatteryOptimizations(packagename)
        }
        return batteryOptOn
    }

    // Turns the tap-to-unlock switch on when the upper-cased lock name appears in the
    // currentAUlocks_ttu set. It never turns it off, so the switch keeps its layout default
    // otherwise.
    fun checkiftaptounlock(){


            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
            val rvdata_name = rvdata_temp.toUpperCase()
            val set: MutableSet<String> = HashSet<String>()

            val ttu_locks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet<String>())
            // A null or empty stored set falls back to an empty HashSet, so the loop simply finds
            // nothing.
            val ttu: MutableSet<String> = if(ttu_locks==null || ttu_locks.isEmpty()){set} else{ttu_locks}

            for (entry in ttu){
                // when lock was found in list
                if(entry == rvdata_name)
                {autounlock_taptounlock_switch.isChecked = true}
            }




    }
    // Finds this lock's "NAME;beacon" entry in currentAUlocks_beacon, copies the beacon part into
    // AU_beacon_value, and writes the label.
    fun checkifbeaconisstored(){
        var currentAULocks: MutableSet<String>

        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
        val rvdata_name = rvdata_temp.toUpperCase()
        val set: MutableSet<String> = HashSet<String>()

        val currentauLocks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_beacon", HashSet<String>())
        // A null or empty stored set falls back to an empty HashSet, so there is nothing to match.
        currentAULocks = if(currentauLocks==null || currentauLocks.isEmpty()){set} else{currentauLocks}
        AU_beacon_value = ""

        for (entry in currentAULocks){
            // when lock was found in list
            val eachentry = entry.split(";")
            // A match needs at least two fields, the right name and a non-empty second field. With
            // no match, the companion value stays empty.
            if(eachentry.size >=2 && eachentry[0] == rvdata_name && eachentry[1] != "" && eachentry[1] != null)
            {

                // For the entry "GATE;A1B2" and the lock "gate", the value becomes "A1B2". If
                // several entries match, the one iterated last wins.
                AU_beacon_value = eachentry[1]
            }
        }

        //now set the text in the field
        if(AU_beacon_value!= ""){
            // This label format matches the one in onResume, so both paths show the same text.
            txt_beacon.text = getString(R.string.beacon) + ": " + AU_beacon_value
        }
        else{
            txt_beacon.text = getString(R.string.beacon)
        }

    }
    //--------------------------------------------------
    //---------------------- MAPS   ----------------------
    //--------------------------------------------------

    override fun onMapReady(googleMap: GoogleMap) {
        // From here on, location callbacks can draw. The toolbar is switched off so tapping the
        // marker does not show the map's navigation buttons.
        mMap = googleMap
        mMap.uiSettings.isMapToolbarEnabled = false

    }

    // Called for every network and GPS fix requested in onCreate. It only draws the current
    // position and has no effect on the geofence, which uses the fused last location instead.
    override fun onLocationChanged(location: Location?) {

        if (::mMap.isInitialized) {
            val lat = location!!.latitude
            val lng = location!!.longitude
            val latLng = LatLng(lat, lng)
            // First fix: add the marker, an 800 m circle and the camera move with zoom 14. Later
            // fixes only move the marker and circle, so the camera stays where the user left it.
            if (mMarker == null) {
                mMarkerOptions = MarkerOptions()
                mMarkerOptions!!.position(latLng).title("currentposition")
                mMarker = mMap.addMarker(mMarkerOptions)
                val circleOptions = CircleOptions()
                circleOptions.center(latLng)
                // This radius is fixed for the display. The geofence itself uses the radius chosen
                // in creategeofencestep1, which can differ.
                circleOptions.radius(800.0)
                circleOptions.fillColor(0x44ff0000)
                circleOptions.strokeColor(0xffff0000.toInt())
                circleOptions.strokeWidth(8.0f)

                mCircle = mMap.addCircle(circleOptions)

                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f))
            } else {
                mMarker!!.position = latLng
                mCircle!!.center = latLng
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Forwarded after super, finishing the MapView lifecycle that began in onCreate.
        mapView.onDestroy();
        locationManager?.removeUpdates(this)

    }

    override fun onResume() {
        super.onResume()

        // Also refreshes the beacon label, because AU_beacon_value may have changed while another
        // screen was in front.
        mapView.onResume()

        if(AU_beacon_value!= ""){
            txt_beacon.text = getString(R.string.beacon) + ": " + AU_beacon_value
        }
        else{
            txt_beacon.text = getString(R.string.beacon)
        }

    }

    // Saves the settings screen state each time the activity leaves the foreground, so nothing is
    // stored until the user navigates away. Every write is a copy of the stored set with this
    // lock's entry added or removed, followed by a synchronous commit.
    override fun onPause() {
        super.onPause()
        mapView.onPause()

        //-------------------------SAVE TAP TO UNLOCK VALUES IN LIST ------------------------
        if((findViewById<Switch>(R.id.autounlock_taptounlock_switch)).isChecked){
            // set local locks_list to rv_data
            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            // Upper-cased to match the form that checkiftaptounlock compares against.
            val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
            val rvdata_name = rvdata_temp.toUpperCase()
            var ttu_locks_set: MutableSet<String> = HashSet<String>()
            val ttu_locks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet<String>())

            // copy, the set returned by the preferences must not be modified
            if(ttu_locks!=null && !ttu_locks.isEmpty()){ttu_locks_set = HashSet(ttu_locks)}

            // Set semantics make this idempotent, so saving "GATE" twice keeps a single entry.
            ttu_locks_set.add(rvdata_name)
            editor.putStringSet("com.gallanor.danalockde.currentAUlocks_ttu",ttu_locks_set)
            editor.commit()

        }
        else{
            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
            val rvdata_name = rvdata_temp.toUpperCase()
            var ttu_locks_set: MutableSet<String> = HashSet<String>()
            val ttu_locks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet<String>())

            if(ttu_locks!=null && !ttu_locks.isEmpty()){ttu_locks_set = HashSet(ttu_locks)}

            // Tap-to-unlock entries are bare names, so removal needs no parsing. Removing a name
            // that is not there changes nothing.
            ttu_locks_set.remove(rvdata_name)
            editor.putStringSet("com.gallanor.danalockde.currentAUlocks_ttu",ttu_locks_set)
            editor.commit()


        }


        // save beacon data
        if(AU_beacon_value!= "")
        { // write the beacon
            // set local locks_list to rv_data
            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
            val rvdata_name = rvdata_temp.toUpperCase()
            var beaconlocks_set: MutableSet<String> = HashSet<String>()
            val beaconlocks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_beacon", HashSet<String>())

            if(beaconlocks!=null && !beaconlocks.isEmpty()){beaconlocks_set = HashSet(beaconlocks)}

            // Stored as "NAME;beacon", the form checkifbeaconisstored splits on ";". For "GATE"
            // and "A1B2" this becomes "GATE;A1B2".
            beaconlocks_set.removeAll { it.split(";")[0] == rvdata_name }
            beaconlocks_set.add(rvdata_name + ";" + AU_beacon_value)
            editor.putStringSet("com.gallanor.danalockde.currentAUlocks_beacon",beaconlocks_set)
            editor.commit()
        }
        else{
            // no beacon - remove the stored entry of this lock
            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
            val rvdata_name = rvdata_temp.toUpperCase()
            var beaconlocks_set: MutableSet<String> = HashSet<String>()
            val beaconlocks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_beacon", HashSet<String>())

            if(beaconlocks!=null && !beaconlocks.isEmpty()){beaconlocks_set = HashSet(beaconlocks)}
            // Finds the entry whose first field is this lock's name. Only the last one found is
            // removed, and nothing is removed when there is no match.
            var removeentry: String? =null
            for (beaconlocks_entry in beaconlocks_set){
                val split_beaconlocks_entry = beaconlocks_entry.split(";")
                if(split_beaconlocks_entry.size >=2){
                    if(split_beaconlocks_entry[0] == rvdata_name){
                        removeentry = beaconlocks_entry
                    }
                }
            }
            removeentry?.let{ beaconlocks_set.remove(it) } // check if removeentry is null - else do nothing
            editor.putStringSet("com.gallanor.danalockde.currentAUlocks_beacon",beaconlocks_set)
            editor.commit()
        }



    }
    //-----------------------------------------------------------
    //------------------- MAPS BUTTON OK --------------------------------
    //-----------------------------------------------------------
    fun locationisOKgoAhead(){
        // check if "location" is "high accuracy"
        try {
            // Reads the system location mode. Any mode other than high accuracy stops here with a
            // dialog whose positive button opens the location source settings.
            if(Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){
                // The switch is turned off before the dialog appears, which through the listener
                // also runs removegeofence.
                autounlock_active_switch.isChecked = false

                //Alert Dialog No Location Source High Accuracy selected
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        val dialog:AlertDialog = builder.create()
                        dialog.setTitle(resources.getString(R.string.attention))
                        dialog.setMessage(resources.getString(R.string.autounlocksethighaccuracy))
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,resources.getString(R.string.cancel)){
                            _, _ -> }
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,resources.getString(R.string.gotosettings)){
                            _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                        }
                        dialog.show()

            }
            else if(checkBatteryOptimized() && Build.VERSION.SDK_INT >= 22){
                // The API check is applied together with checkBatteryOptimized. That method only
                // reports true from API 23 on, so this branch runs only there.
                autounlock_active_switch.isChecked = false

                //Alert Dialog battery optimization is on
                val app_name = resources.getString(R.string.app_name)
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                val dialog:AlertDialog = builder.create()

                dialog.setTitle(resources.getString(R.string.attention))
                dialog.setMessage(resources.getString(R.string.batteryoptimization))
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,resources.getString(R.string.cancel)){
                    _, _ -> }
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,resources.getString(R.string.batteryoptimizationok)){
                    _, _ ->
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The "package:" URI names this app, so the system request applies to this
                    // package.
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                }
                dialog.show()


            }
            else{
                //location is set correct, go ahead!
                getlastlocation()
            }
        }catch(e: Settings.SettingNotFoundException){
            // Some devices may not provide the setting at all. The switch then goes off, just as
            // it does when a check fails.
            e.printStackTrace()
            Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
            autounlock_active_switch.isChecked = false
        }
    }


    //-----------------------------------------------------------
    //-------------------  REMOVE GEOFENCE  --------------------------------
    //-----------------------------------------------------------
    var mGeofencingClient: GeofencingClient? = null
    // Holds the geofences for the next add request. The switch listener clears it, and
    // creategeofencestep1 adds exactly one.
    var mGeofenceList: MutableList<Geofence> = mutableListOf()
    // Shared by both requestLocationUpdates calls in onCreate.
    val INTERVAL = (1 * 1000).toLong() // 1 second in milliseconds
    val DISTANCE = 1f // 1 meter

    // Removes the geofence whose request ID is this lock's upper-cased name. Only after Play
    // services confirm does it delete the matching "NAME;lat;long" entry from currentAUlocks. On
    // failure it turns the switch back on, so the UI keeps showing the state that is still active.
    @SuppressLint("MissingPermission")
    fun removegeofence() {

        // Remove geofences.
        val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
        val rvdata_name = rvdata_temp.toUpperCase()


        val mGeofenceListtoremove: MutableList<String> = mutableListOf()
        mGeofenceListtoremove.add(rvdata_name)
        // Removal is by request ID, so it only works because creategeofencestep1 uses the same
        // upper-cased name as the ID. If the client is null, nothing happens and no callback runs.
        mGeofencingClient?.removeGeofences(mGeofenceListtoremove)?.run {
            addOnSuccessListener(this@LocksettingsAutounlockActivity, OnSuccessListener<Void?> { // Geofences removed
                // Remove geofencedata in userfileprefs

                val rvdata_temp2 = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
                val rvdata_name2 = rvdata_temp2.toUpperCase()
                var set: MutableSet<String> = HashSet<String>()
                val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                var currentAUlocks = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet<String>())
                // The stored set is copied before removal, and the copy is what gets written back.
                if(currentAUlocks ==null || currentAUlocks.isEmpty()){currentAUlocks =set} //set to hashset(); if null
                else{currentAUlocks = HashSet(currentAUlocks)} // copy, the set returned by the preferences must not be modified

                //remove single value
                var removeentry: String? =null
                for (currentAULocks_entry in currentAUlocks){
                    val split_currentAUlocks_entry = currentAULocks_entry.split(";")
                    if(split_currentAUlocks_entry.size >=2){
                        if(split_currentAUlocks_entry[0] == rvdata_name2){
                           removeentry = currentAULocks_entry

                        }
                    }

                }
                // If no entry matched, the set is written back unchanged.
                removeentry?.let{currentAUlocks.remove(it)} // check if removeentry is null - else do nothing

                val prefs3 = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val editor = prefs3.edit()
                editor.putStringSet("com.gallanor.danalockde.currentAUlocks", currentAUlocks)
                editor.commit()


                if(prefs3.getBoolean("com.gallanor.danalockde.debugOn", false) ){Toast.makeText(this@LocksettingsAutounlockActivity,"GEOFENCE REMOVED: " + mGeofenceListtoremove,Toast.LENGTH_LONG).show()}

            })
            addOnFailureListener(this@LocksettingsAutounlockActivity, OnFailureListener {
                // Setting true runs the switch listener again, which shows the map panel.
                autounlock_active_switch.isChecked = true
                Toast.makeText(this@LocksettingsAutounlockActivity,"ERROR WHILE REMOVED GEOFENCE: " + mGeofenceListtoremove,Toast.LENGTH_LONG).show()

            })
        }

    }



    //-----------------------------------------------------------
    //-------------------  CREATE GEOFENCE  --------------------------------
    //-----------------------------------------------------------

    var mlat: Double? = null
    var mlong: Double? = null
    // This PendingIntent is reused by getGeofencePendingIntent when it is initialized. Otherwise a
    // broadcast PendingIntent is returned without being stored here.
    private lateinit var mGeofencePendingIntent: PendingIntent

    // Gets the fused provider's last known location and hands it to creategeofencestep1. Without
    // both location permissions, on API 23 and later, it asks for them with request code 1001, and
    // onRequestPermissionsResult calls this method again once they are granted.
    @SuppressLint("MissingPermission")
    fun getlastlocation() {
        // google location fused

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if(Build.VERSION.SDK_INT >=23){
            // The two check results are added together. PERMISSION_GRANTED is 0 and
            // PERMISSION_DENIED is -1, so the sum equals GRANTED only when both are granted. For
            // example, fine granted and coarse denied gives 0 + -1 = -1, which leads to the
            // request.
            if(ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)+ContextCompat.checkSelfPermission(this,
                            ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
                //request permission

                requestPermissions(arrayOf(ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION),1001)
            }
            else{
                // get last location asynchronously
                fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
                    if (location == null){
                        Toast.makeText(this,"did not receive location",Toast.LENGTH_SHORT).show()
                    }
                    else{
                        // Kept in fields because storelocktouserprefs runs later in the
                        // add-success callback and reads these instead of taking parameters.
                        mlat = location.latitude
                        mlong = location.longitude

                        // A null last location only shows a toast. The switch stays on and no
                        // geofence is built.
                        creategeofencestep1(location.latitude, location.longitude)

                    }
                }
            }
        }
    else{
            // get last location asynchronously
            fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
                if (location == null){
                }
                else{

                    mlat = location.latitude
                    mlong = location.longitude

                    creategeofencestep1(location.latitude, location.longitude)

                }
            }

        }

    }


    // Uses the same permission and last-location path as getlastlocation, but only places the
    // marker and circle for the map panel. It also writes mlat/mlong, which storelocktouserprefs
    // reads if no later fix overwrites them.
    @SuppressLint("MissingPermission")
    fun getlastlocationformap() {
        // google location fused

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if(Build.VERSION.SDK_INT >=23){
            // Both permission results are added, so only 0 + 0 equals PERMISSION_GRANTED.
            if(ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)+ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
                //request permission

                requestPermissions(arrayOf(ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION),1001)
            }
            else{
                // get last location asynchronously
                fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
                    if (location == null){
                        Toast.makeText(this,"did not receive location",Toast.LENGTH_SHORT).show()
                    }
                    else{
                        mlat = location.latitude
                        mlong = location.longitude

                        // The map may not be ready yet because getMapAsync runs on its own
                        // schedule. In that case nothing is drawn until onLocationChanged brings a
                        // later fix.
                        if (::mMap.isInitialized) {
                            val lat = location!!.latitude
                            val lng = location!!.longitude
                            val latLng = LatLng(lat, lng)
                            if (mMarker == null) {
                                mMarkerOptions = MarkerOptions()
                                mMarkerOptions!!.position(latLng).title("currentposition")
                                mMarker = mMap.addMarker(mMarkerOptions)
                                val circleOptions = CircleOptions()
                                circleOptions.center(latLng)
                                circleOptions.radius(800.0)
                                circleOptions.fillColor(0x44ff0000)
                                circleOptions.strokeColor(0xffff0000.toInt())
                                circleOptions.strokeWidth(8.0f)

                                mCircle = mMap.addCircle(circleOptions)

                                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f))
                            } else {
                                mMarker!!.position = latLng
                                mCircle!!.center = latLng
                            }
                        }


                    }
                }
            }
        }
        else{
            // get last location asynchronously
            fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
                if (location == null){
                }
                else{

                    mlat = location.latitude
                    mlong = location.longitude

                    if (::mMap.isInitialized) {
                        val lat = location!!.latitude
                        val lng = location!!.longitude
                        val latLng = LatLng(lat, lng)
                        if (mMarker == null) {
                            mMarkerOptions = MarkerOptions()
                            mMarkerOptions!!.position(latLng).title("currentposition")
                            mMarker = mMap.addMarker(mMarkerOptions)
                            val circleOptions = CircleOptions()
                            circleOptions.center(latLng)
                            circleOptions.radius(800.0)
                            circleOptions.fillColor(0x44ff0000)
                            circleOptions.strokeColor(0xffff0000.toInt())
                            circleOptions.strokeWidth(8.0f)

                            mCircle = mMap.addCircle(circleOptions)

                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f))
                        } else {
                            mMarker!!.position = latLng
                            mCircle!!.center = latLng
                        }
                    }


                }
            }

        }

    }

    // Handles only request code 1001, which both location methods use. Granting continues straight
    // into getlastlocation and so builds a geofence, but only while the switch is on. Any denial
    // turns the switch off, which through the listener runs removegeofence.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1001) {
            var result = true
            for(r in grantResults){
                // -1 is PackageManager.PERMISSION_DENIED. One denied permission is enough to fail
                // the result.
                if(r==(-1)){result = false}
            }

            if (result) { if (autounlock_active_switch.isChecked) getlastlocation() }
            else {
                autounlock_active_switch.isChecked = false
            }
        }
    }

    // Builds one circular geofence for the selected lock at the given position and passes it on to
    // creategeofencestep2 to be registered.
    fun creategeofencestep1(lat: Double, long: Double){
        val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
        val rvdata_name = rvdata_temp.toUpperCase()

        val default_GeofenceRadius = AC_GeofenceRadiusDefault.toFloat()
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val user_GeofenceRadius = prefs.getInt("com.gallanor.danalockde.geofenceradius", 0)
        // A stored radius of 0 means the user has set none, so the default is used. A stored value
        // of 150 gives a 150f radius, while 0 gives AC_GeofenceRadiusDefault as a float.
        val anyGeofenceRadius : Float = if(user_GeofenceRadius !=0){user_GeofenceRadius.toFloat()} else {default_GeofenceRadius}

       // The request ID is the upper-cased lock name, the same key removegeofence removes by. The
       // fence never expires, reports both entering and leaving, and has a responsiveness of 0 ms.
       val geofencebuild = Geofence.Builder()
               .setRequestId(rvdata_name) // Set the request ID of the geofence. This is a string to identify this
               // geofence.
               .setCircularRegion( // Set the circular region of this geofence.
                       lat,
                       long,
                        anyGeofenceRadius
               )
               .setExpirationDuration(-1)//infinite
               .setTransitionTypes(
                       Geofence.GEOFENCE_TRANSITION_ENTER or
                               Geofence.GEOFENCE_TRANSITION_EXIT
               )
               .setNotificationResponsiveness(0)
               .build()

        //add geofence, rebuild geofenceList
        mGeofenceList.add(geofencebuild)
        // The fence is appended to mGeofenceList because getGeofencingRequest builds its request
        // from that list.
        creategeofencestep2()


    }
    // Registers the geofences in mGeofenceList with the broadcast PendingIntent. On success it
    // saves "NAME;lat;long" and, on API 23 and later, starts the foreground geofence service. On
    // failure it turns the switch off.
    fun creategeofencestep2(){
        //requests geofence
        var permissionCheck = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // this is for api 23 above


            // The two check results are added together, and only a zero sum (both granted) takes
            // the registering branch.
            permissionCheck =
                    checkSelfPermission(ACCESS_FINE_LOCATION)+
                            checkSelfPermission(ACCESS_COARSE_LOCATION)
            if (permissionCheck == 0) {
                // The request and PendingIntent are built at call time. If mGeofencingClient is
                // null, nothing is registered and no callback runs.
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                    addOnSuccessListener(this@LocksettingsAutounlockActivity, OnSuccessListener<Void?> { // Geofences added


                        // The lock is recorded only after Play services accept the geofence, so
                        // currentAUlocks lists only locks that have a registered fence.
                        storelocktouserprefs()


                        val prefs3 = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                        if(prefs3.getBoolean("com.gallanor.danalockde.debugOn", false) ){Toast.makeText(this@LocksettingsAutounlockActivity,"GEOFENCE ADDED: " + getGeofencingRequest(),Toast.LENGTH_LONG).show()}


                        // Called only on this API 23+ branch. The method itself also checks for
                        // API 26 before starting anything.
                        startOreoGeofenceService()

                    })
                    addOnFailureListener(this@LocksettingsAutounlockActivity, OnFailureListener {

                        autounlock_active_switch.isChecked = false
                        Toast.makeText(this@LocksettingsAutounlockActivity,"ERROR WHILE ADDING GEOFENCE1 " + it + " "+ it.message,Toast.LENGTH_LONG).show()
                    })
                }

            }

            else{
                autounlock_active_switch.isChecked = false
                Toast.makeText(this,"permissionCheck: " + permissionCheck,Toast.LENGTH_SHORT).show()

            }
        }
        else { // this is for api 21 22
            // Below API 23 permissions are granted at install time, so registration goes ahead
            // without a check and the service is not started.
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                addOnSuccessListener(this@LocksettingsAutounlockActivity, OnSuccessListener<Void?> { // Geofences added

                    //save as key data prefs file name

                    storelocktouserprefs()

                    val prefs3 = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    if(prefs3.getBoolean("com.gallanor.danalockde.debugOn", false) ){Toast.makeText(this@LocksettingsAutounlockActivity,"GEOFENCE ADDED: " + getGeofencingRequest(),Toast.LENGTH_LONG).show()}



                })
                addOnFailureListener(this@LocksettingsAutounlockActivity, OnFailureListener {
                    autounlock_active_switch.isChecked = false
                    Toast.makeText(this@LocksettingsAutounlockActivity,"ERROR WHILE ADDING GEOFENCE2:}",Toast.LENGTH_LONG).show()
                })
            }
        }

    }


    // Adds "NAME;lat;long" to currentAUlocks, taking the position from mlat/mlong. For "gate" at
    // 48.1, 11.5 it stores "GATE;48.1;11.5", which onCreate later matches by name to switch
    // auto-unlock on.
    fun storelocktouserprefs(){
        val rvdata_temp = MainActivity.rVkeys[MainActivity.rVkeys_selected] as String
        val rvdata_name = rvdata_temp.toUpperCase()
        // Double values are converted with toString when joined. Null fields would produce the
        // text "null".
        val keydata = rvdata_name + ";" + mlat + ";" + mlong

        var set: MutableSet<String> = HashSet<String>()
        val prefs2 = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val currentAUlocks = prefs2.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet<String>())

        // copy, the set returned by the preferences must not be modified
        if(currentAUlocks!=null && !currentAUlocks.isEmpty())
        {set = HashSet(currentAUlocks)}
        // The added entry includes the coordinates, so the same lock at a new position becomes a
        // second entry rather than replacing the first.
        set.add(keydata)

        val prefs3 = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val editor3 = prefs3.edit()

        editor3.putStringSet("com.gallanor.danalockde.currentAUlocks", set)
        editor3.commit()
    }

    //-------------------------------------------------------------------------
    //--------------------- GEOFENCETRANSITION SERVICE -----------------------
    //-------------------------------------------------------------------------

    private fun getGeofencingRequest(): GeofencingRequest {
        // Wraps the current mGeofenceList in a request. Passing 0 to setInitialTrigger sets none
        // of the initial-trigger flags.
        return GeofencingRequest.Builder().apply {
            setInitialTrigger(0)
            addGeofences(mGeofenceList)
        }.build()
    }

    // Returns the PendingIntent that Play services fire on geofence transitions, delivered as a
    // broadcast to GeofenceReceiver.
    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        if (::mGeofencePendingIntent.isInitialized) {
            return mGeofencePendingIntent
        }
        // Request code 0 and an explicit intent to GeofenceReceiver. Every call builds an equal
        // intent, so the system hands back the same PendingIntent each time.
        val intent = Intent(this, GeofenceReceiver::class.java)

        // FLAG_UPDATE_CURRENT returns the same pending intent on each call
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // GEOFENCTRANSITION SERVICE
    @RequiresApi(Build.VERSION_CODES.O)
    fun startOreoGeofenceService() {
        // get all current is running
        val isrunning = this.isMyServiceRunning(OreoGeofenceService::class.java,this)
        // Starts OreoGeofenceService as a foreground service on API 26 and later, and only when
        // isMyServiceRunning does not find it already running.
        if(isrunning==false){
            if(Build.VERSION.SDK_INT >=26){
                var serviceintent = Intent(this, OreoGeofenceService::class.java)
                this.startForegroundService(serviceintent)
            }
        }
    }
    // Compares the class name against every service that ActivityManager reports as running and
    // returns true on the first match. Integer.MAX_VALUE puts no limit on the number of entries
    // returned.
    fun isMyServiceRunning(serviceClass: Class<*>,context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    //----------------------------------------------------------------------------
    //--------------------- LOCATION LISTENER  ---------------------------
    //-----------------------------------------------------------------------------

    override fun onProviderDisabled(provider: String?) {
       //not needed
    }

    // These LocationListener callbacks are required by the interface but have no work here,
    // because only onLocationChanged updates the map.
    override fun onProviderEnabled(provider: String?) {
        //not needed
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
       // not needed
    }
}
