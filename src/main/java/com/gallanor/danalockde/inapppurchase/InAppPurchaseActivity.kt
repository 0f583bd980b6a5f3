/*
 * Lets the user buy a one-time in-app product for each lock serial passed in, then registers the
 * purchase with a server. onCreate builds the BillingProcessor and the lock list. Once billing is
 * ready, getitem loads the price into the shared companion field and rebuilds the list so the rows
 * show it. A row tap comes back as a local broadcast to purchaseitem, which remembers the serial
 * and starts the purchase. onProductPurchased then passes it to consumeproduct, which consumes the
 * product and closes the screen only after an HTTP 200.
 */
package com.gallanor.danalockde.inapppurchase

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.gallanor.danalockde.R
import com.gallanor.danalockde.firebaseserver

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_inapppurchase.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class InAppPurchaseActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    var bp: BillingProcessor? = null

    /**
     * Serial of the lock being bought. purchaseitem sets it just before the purchase starts and
     * onProductPurchased reads it later, so it must keep its value between those two callbacks.
     */
    var puchasedserial: String = ""
    var lockstoblockarray: ArrayList<String> = arrayListOf()
    private var progressDialog: Dialog? = null

    companion object {
        /**
         * Price text of the product, kept in the companion so InAppPurchaseAdapter can read it
         * without a reference to the activity. It stays empty until getitem loads it.
         */
        var price: String = ""
    }

    /**
     * Receives row taps from InAppPurchaseAdapter and acts only when the action matches and a
     * serial extra is present.
     */
    val INAPPPURCHASE_PURCHASE = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if (intent?.action == "INAPPPURCHASE_PURCHASE" && value != null) {
                purchaseitem(value)
            }
        }
    }


    /**
     * The price lookup waits for this callback, because listing details are fetched from the
     * BillingProcessor only after it is initialized.
     */
    override fun onBillingInitialized() {
        getitem()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // The serial comes from the field set in purchaseitem, not from the callback arguments.
        consumeproduct(puchasedserial,details.toString())
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // The billing library gets the result first, and only results it does not handle go on to
        // the default handling.
        if (bp != null && bp!!.handleActivityResult(requestCode, resultCode, data).not())
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inapppurchase)
        val gerdaFont = "fonts/Maven-Pro-Light-200-Regular.ttf"
        val customFont = "gerdalock"

        if (customFont != "gerdalock") {
            val face = Typeface.createFromAsset(applicationContext.assets, gerdaFont)
            inapppurchase_header.typeface = face
        }

        val ctx = this
        // Constructing the processor starts initialization, and onBillingInitialized later
        // triggers getitem.
        bp = BillingProcessor(ctx, null, this)

        puchasedserial = ""
        lockstoblockarray.clear()

        btn_back_inapppurchase.setOnClickListener {
            finish()
        }

        // Replaces the list cleared above with the serials passed by the caller, so the first list
        // is drawn without a price.
        lockstoblockarray = intent.getStringArrayListExtra("lockstoblockarray")

        showloading()
        createlocklist()



        // The receiver is registered here and unregistered in onDestroy, so row taps reach
        // purchaseitem only while this screen exists.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(INAPPPURCHASE_PURCHASE, IntentFilter("INAPPPURCHASE_PURCHASE"))
    }

    fun getitem() {
        val ctx = this
        val bp = bp
        val isAvailable = BillingProcessor.isIabServiceAvailable(ctx)
        if (isAvailable && bp != null) {
            val isPurchased = bp.isOneTimePurchaseSupported

            // The loading dialog is hidden only on this path, after the price is known.
            if (isPurchased) {
                val purchaseListingDetails = bp.getPurchaseListingDetails("com.gallanor.danalockde.purchase.registerlock")

                price = purchaseListingDetails.priceText
                // Rebuilding the adapter makes every row bind again with the new price.
                createlocklist()
                hideloading()
            }
        }
    }


    fun purchaseitem (serial: String)  {
        // Cleared first so that a purchase which cannot start leaves no serial from an earlier
        // attempt.
        puchasedserial = ""
        val ctx = this
        val bp = bp
        val isAvailable = BillingProcessor.isIabServiceAvailable(ctx)

        if (isAvailable && bp != null) {
            val isSubscriptionUpdateSupported = bp.isOneTimePurchaseSupported
            if (isSubscriptionUpdateSupported) {
                puchasedserial = serial
                bp.purchase(ctx, "com.gallanor.danalockde.purchase.registerlock")
            }
        }



    }

    fun createlocklist (){
        inapppurchaseRecyclerView.adapter = InAppPurchaseAdapter(lockstoblockarray)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        inapppurchaseRecyclerView.layoutManager = mLayoutManager
    }

    override fun onDestroy() {
        if (bp != null)
            bp!!.release()
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INAPPPURCHASE_PURCHASE)
    }

    /**
     * Posts the serial and transaction text as JSON to the server. The UI is touched only inside
     * runOnUiThread because OkHttp calls back on a background thread.
     */
    fun consumeproduct (serial: String,transactionIdentifier:String){
        val json = JSONObject(mapOf(
                "secret" to "YOUR_SHARED_SECRET",
                "lock" to serial,
                "transactionIdentifier" to transactionIdentifier))
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())
        val server = firebaseserver+"add_SOU_authlocks_V3_purchase"
        val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        val request = Request.Builder()
                .url(server)
                .post(body)
                .build()

        showloading()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideloading()
                    Toast.makeText(this@InAppPurchaseActivity, "Error while registering the lock. $e Please try again.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                runOnUiThread {
                    hideloading()
                    // Reads the body so the response is consumed, but its content is not used.
                    response?.body()?.string()
                    if (response != null && response.code() == 200) {
                        // The product is consumed only after the server accepts the lock, so a
                        // failed registration leaves it unconsumed and the screen stays open for
                        // another try.
                        bp!!.consumePurchase("com.gallanor.danalockde.purchase.registerlock")
                        finish()
                    } else {
                        Toast.makeText(this@InAppPurchaseActivity, "Error while registering the lock. ${response?.code()} Please try again.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
    /**
     * Each call creates a new dialog and stores it in progressDialog, and hideloading dismisses
     * whichever one is stored.
     */
    fun showloading () {
        this.progressDialog = Dialog(this, R.style.progress_dialog)
        this.progressDialog?.setContentView(R.layout.dialog)
        this.progressDialog?.setCancelable(false)
        this.progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        this.progressDialog?.show()
    }

    fun hideloading () {
        this.progressDialog?.dismiss()
    }
}
