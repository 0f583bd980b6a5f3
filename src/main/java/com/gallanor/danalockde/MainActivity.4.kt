package com.gallanor.danalockde

import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.github.johnpersano.supertoasts.SuperActivityToast
import com.github.johnpersano.supertoasts.SuperToast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.gallanor.danalockde.inapppurchase.InAppPurchaseActivity
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity () {
	companion object {
		var deviceswidth: Int = 1000
		var rVkeys_selected : Int = 0

		val mKeys = ArrayList<DLKey>()
		val mAllDevices_lastseen : HashMap<String, Long> = HashMap<String, Long>()
		val rVkeys = ArrayList<String>()
		val mAllDevices_MacAddress : HashMap<String, String> = HashMap<String, String>()
		val mAllDevices_ScanResult : HashMap<String, ScanResult> = HashMap<String, ScanResult>()
	}

	fun storekeyslocally (keysstring: String, showresponse: Boolean = false) {
		//extrac keys
		var keys : ArrayList<DLKey> = ArrayList<DLKey>()
		try {
			keys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(keysstring).getJSONArray("PLCIRS")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		try {
			keys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(keysstring).getJSONArray("keys")))
		}
		catch (e: JSONException) {e.printStackTrace()}

		var blockcheckdeviceids : HashMap<String, String> = HashMap<String, String>()
		for (akey in keys) {
			if (akey.type == DLKey.DLKeyType.V3) {
				blockcheckdeviceids.put(akey.deviceId.toUpperCase(), "")
			}
		}
		if (blockcheckdeviceids.isEmpty()) {
			storekeyswithoutfilter(keysstring, showresponse)
		}
		else
		{
			//send to server for check
			val json = JSONObject(mapOf("locks" to blockcheckdeviceids))
			val JSON = MediaType.parse("application/json; charset=utf-8")
			val body = RequestBody.create(JSON, json.toString())
			val url = firebaseserver +"lookup_authlocks_SOU_authlocks_V3"
			val client = OkHttpClient.Builder()
					.readTimeout(20, TimeUnit.SECONDS).build()
			val request = Request.Builder().url(url).post(body).build()
			
			if (showresponse) {
				showloading ()
			}
			
			client.newCall(request).enqueue(object : Callback {
				override fun onResponse(call: Call, response: Response) {
					var blockedfound: Boolean = false
					val lockstoblock : HashMap<String, String> = HashMap<String, String>()
					if (response != null) {
						try {
							var arrays : HashMap<String, HashMap<String, HashMap<String, String>>> =
									Gson().fromJson<HashMap<String, HashMap<String, HashMap<String, String>>>> (response.body()?.string(), object : TypeToken<Any>() {}.type)
							if (arrays!!.containsKey("locks")) {
								for (r in arrays.get("locks")!!) {
									if (r.key != "") {
										blockedfound = true
										lockstoblock.put(r.key, "")
										var toast = SuperActivityToast(this@MainActivity)
										toast.setText(resources.getString(R.string.blocked_device).replace("XXX", r.key))
										toast.setDuration(SuperToast.Duration.EXTRA_LONG)
										toast.setBackground(SuperToast.Background.GREEN)
										toast.setTextColor(Color.WHITE)
										toast.setAnimations(SuperToast.Animations.FLYIN)
										toast.show()
									}
								}
							}
						}
						catch (e2: Exception) {}
					}
					runOnUiThread {
						if (blockedfound) {
							hideloading ()
							gotoinapppurchase(lockstoblock) //to display the blocked devids as paywalled
						}
						else
						{
							storekeyswithoutfilter(keysstring, showresponse)
						}
					}
				}
				
				override fun onFailure(call: Call?, e: IOException?) {
					e!!.printStackTrace()
					runOnUiThread {
						storekeyswithoutfilter(keysstring, showresponse)
					}
				}
			})
		}
	}

	fun storekeyswithoutfilter (keysstring: String, showresponse: Boolean = false) {
		//extrac keys
		var keys : ArrayList<DLKey> = ArrayList<DLKey>()
		try {
			keys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(keysstring).getJSONArray("PLCIRS")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		try {
			keys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(keysstring).getJSONArray("keys")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		
		//save keys
		mKeys.clear()
		for (acurrentlock in keys) {
			if (acurrentlock.deviceId.toUpperCase() != "BLOCKEDLOCK") { //filter out paywalls
				mKeys.add (acurrentlock)
			}
		}

		//derive the storage key from the resource string
		val refdrive : String = resources.getString(R.string.dana_blue).reversed()
		val part1 = refdrive.removeRange(0,5)
		val part2 = part1.removeRange(0,5)
		val part3 = part1.removeRange(5,part1.length)

		val encryptedUserString: String = AesCbcWithIntegrity.encrypt (keysstring, AesCbcWithIntegrity.keys(("LnzPr"+part3.reversed()+part2))).toString()
		val userPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
		val editor = userPrefs.edit()
		editor.putString("com.gallanor.danalockde.userkeys", encryptedUserString)
		editor.commit()
		
		refreshrecyclerView ()
	}

	fun gotoinapppurchase (lockstoblock: HashMap<String, String>) {
		var mLockstoblock : ArrayList<String> = ArrayList<String>()
		for (r in lockstoblock.entries) {
			mLockstoblock.add (r.key)
		}
		
		//bind lockstoblock array to IAP activity
		val intent3 = Intent(this@MainActivity, InAppPurchaseActivity::class.java)
		intent3.putExtra("lockstoblockarray", mLockstoblock as Serializable)
		startActivity(intent3)
	}
	fun refreshNODE() {
		//request the user's nodes with the stored token
		val userPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
		val encjwt : String = userPrefs.getString("com.gallanor.danalockde.usertoken", "") as String
		if (encjwt.length > 0) {
			//derive the storage key from the resource string
			val refdrive : String = resources.getString(R.string.dana_blue).reversed()
			val part1 = refdrive.removeRange(0,5)
			val part2 = part1.removeRange(0,5)
			val part3 = part1.removeRange(5,part1.length)

			val savedkey = AesCbcWithIntegrity.keys(("LnzPr"+part3.reversed()+part2))
			val jwt = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encjwt), savedkey)
			val url = danaserver + "/ekey/v3/nodes"
			val client = OkHttpClient()
			val request = Request.Builder().url(url).get().addHeader("Authorization", "Bearer "+jwt).build()
			client.newCall(request).enqueue(object : Callback {
				override fun onResponse(call: Call, response: Response) {
				}
				override fun onFailure(call: Call?, e: IOException?) {
					e!!.printStackTrace()
				}
			})
		}
	}
	fun refreshrecyclerView () {
		rVkeys.clear()
		findViewById<RecyclerView>(R.id.myrecyclerView).removeAllViews()
		findViewById<RecyclerView>(R.id.myrecyclerView).clearOnScrollListeners()
		findViewById<RecyclerView>(R.id.myrecyclerView).onFlingListener = null
		for (akey in mKeys) {
			rVkeys.add (akey.deviceId.toString())
		}
		findViewById<RecyclerView>(R.id.myrecyclerView).adapter = rVkeysAdapter(rVkeys)
		val snapHelper : SnapHelper = LinearSnapHelper()
		snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.myrecyclerView))
		val myLayoutManager : RecyclerView.LayoutManager = LinearLayoutManager (this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
		
		findViewById<RecyclerView>(R.id.myrecyclerView).setLayoutManager(myLayoutManager)
		
		//scroll back to the selected lock
		var preffsetbase : Int = deviceswidth / 100 * 18
		(myLayoutManager as LinearLayoutManager).scrollToPositionWithOffset ((rVkeys_selected), preffsetbase)
		changeOnNewLockSelect ()
		
		findViewById<RecyclerView>(R.id.myrecyclerView).addOnScrollListener (object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				
				rVkeys_selected = (myLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
				
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					val adjustedlock = snapHelper.findSnapView(myLayoutManager)
					val selectedposition : Int = myLayoutManager.getPosition(adjustedlock)
					rVkeys_selected = selectedposition
					changeOnNewLockSelect ()
				}
			}
		})
	}
	fun changeOnNewLockSelect () {
		if (rVkeys.isEmpty()) {
			findViewById<ImageView>(R.id.image_cloud).alpha = 0F
			findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(0.3F)
			findViewById<ImageButton>(R.id.btn_locksettings).setAlpha(0.3F)
			findViewById<ImageButton>(R.id.btn_locklog).setAlpha(0.3F)
			return
		}
		
		findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_locksettings).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_locklog).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_inactive)
		findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_inactive)
		findViewById<ImageView>(R.id.image_cloud).alpha = 0F
		
		//the selected index may be out of range
		var selecteddeviceid : String
		try {
			selecteddeviceid = rVkeys[rVkeys_selected]
		} catch (e: java.lang.Exception) {
			return
		}
		var selectedkey : DLKey? = null
		for (akey in mKeys) {
			if (akey.deviceId.toUpperCase() == selecteddeviceid.toUpperCase()) {selectedkey = akey}
		}
		
		if (selectedkey == null) {
			return
		}
		//check permissions
		if (selectedkey.permissions.canShare() == false) {
			findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(0.3F)
		}
		if (selectedkey.permissions.canSeeLog() == false) {
			findViewById<ImageButton>(R.id.btn_locklog).setAlpha(0.3F)
		}
		
		//give timezone warning
		findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 0F
		findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 0F
		try {
			val jsonobj:JSONObject = JSONObject (selectedkey.getJsonObjectAsString())
			if (jsonobj.has("timezone") && jsonobj.getString("timezone") == "") {
				findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 1F
				findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 1F
			}
			if (jsonobj.has("link")) {
				val jsonobjlnkstring : String = jsonobj.getString("link")
				val jsonobjlnk:JSONObject = JSONObject (jsonobjlnkstring)
				if (jsonobjlnk.has("timezone") && jsonobjlnk.getString("timezone") == "") {
					findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 1F
					findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 1F
				}
			}
		}
		catch (e: IOException) {e.printStackTrace()}
		catch (e: JSONException) {e.printStackTrace()}
		catch (e: NullPointerException) {e.printStackTrace()}
		
		//check if locally active
		if (mAllDevices_lastseen[selectedkey.deviceId.toUpperCase()] != null) {
			findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
			findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
		}
		else
		{
			//lock not in sight
			var locktobebecondedviacloud : Boolean = false
			if (selectedkey.permissions.canRemoteOperate()) {locktobebecondedviacloud = true}
			
			if (locktobebecondedviacloud) {
				findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
				findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
				findViewById<ImageView>(R.id.image_cloud).alpha = 1F
			}
			else
			{
				//check if locally reacheable (has addy and is in scanres)
				var locktobebecondedlocally : Boolean = false
				if (mAllDevices_MacAddress[selectedkey.deviceId.toUpperCase()] != null) {
					if (mAllDevices_ScanResult[selectedkey.deviceId.toUpperCase()] != null) {
						locktobebecondedlocally = true
					}
				}
				if (locktobebecondedlocally) {
					if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == true) {
						findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
						findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
					}
				}
				else
				{
					findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_inactive)
					findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_inactive)
				}
			}
		}
	}
}
