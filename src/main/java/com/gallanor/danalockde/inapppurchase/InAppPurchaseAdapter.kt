/*
 * Shows one row per lock serial and turns a tap into a local broadcast that InAppPurchaseActivity
 * receives to start the purchase. Each bind reads the shared price from the activity's companion,
 * so rows show the price only after the activity has loaded it and rebuilt the adapter.
 */
package com.gallanor.danalockde.inapppurchase

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

class InAppPurchaseAdapter(val rVLocks: ArrayList<String>) : RecyclerView.Adapter<InAppPurchaseAdapter.InAppPurchaseHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InAppPurchaseHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_inapppurchase, parent, false)
        return InAppPurchaseHolder(view)
    }

    override fun getItemCount(): Int {
        return rVLocks.size
    }

    override fun onBindViewHolder(holder: InAppPurchaseHolder, position: Int) {
        val rVLock = rVLocks[position]
        var lockname = rVLock
        val price = InAppPurchaseActivity.price
        if (price != "") {
            // With a known price, the row shows the serial, the price and the localized buy text.
            // That text comes from SoularCustomClass2.mContext, which must be non-null here.
            lockname = "$rVLock - $price ${SoularCustomClass2.mContext!!.resources.getString(R.string.buy)}"
            holder.cellserial.text = lockname
        }else {
            holder.cellserial.text = lockname
        }

        holder.cellserial.alpha = 1.0f

        holder.itemView.setOnClickListener {
            // The broadcast carries the row's serial under "value", the key the activity's
            // receiver reads.
            val intent = Intent("INAPPPURCHASE_PURCHASE")
            intent.putExtra("value", rVLock)
            LocalBroadcastManager.getInstance(holder.cellserial.context).sendBroadcast(intent)
        }


    }

    class InAppPurchaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellserial: TextView = itemView.findViewById<View>(R.id.row_inapppurchase_serial) as TextView

    }
}
