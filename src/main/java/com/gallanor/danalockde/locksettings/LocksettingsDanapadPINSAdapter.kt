/*
 * Shows a list of PinCode entries as row_danapadpins rows, each with the PIN text and a delete
 * button. Deletion is not done here: the button sends a local DANAPAD_DELETEPIN broadcast, and a
 * receiver registered with LocalBroadcastManager removes the entry.
 */
package com.gallanor.danalockde.locksettings

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welviro.dmi.models.PinCode
import com.gallanor.danalockde.R

import java.util.ArrayList

class LocksettingsDanapadPINSAdapter(val rVLocks: ArrayList<PinCode>) : RecyclerView.Adapter<LocksettingsDanapadPINSAdapter.DanapadPINSHolder>() {

    class DanapadPINSHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellpin = itemView.findViewById<TextView>(R.id.row_danapadpins_pin)
        val celldelete= itemView.findViewById<ImageView>(R.id.row_danapadpins_btn_delete)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DanapadPINSHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_danapadpins, parent, false)
        return DanapadPINSHolder(view)
    }

    override fun getItemCount(): Int {

        return rVLocks.size
    }

    override fun onBindViewHolder(holder: DanapadPINSHolder, position: Int) {

        //1. MAIN TEXT (PIN)
        val key = rVLocks[position]
        holder.cellpin.text = key.pinCodeString
        holder.cellpin.alpha=1.0f

        holder.celldelete.setOnClickListener()
        {
            val broadcaseIntent = Intent("DANAPAD_DELETEPIN")
            // The extra is the Int index into rVLocks captured when the row was bound, so the
            // receiver must read it as an Int and index the same list.
            broadcaseIntent.putExtra("value",position)
            LocalBroadcastManager.getInstance(holder.cellpin.context).sendBroadcast(broadcaseIntent)
        }


    }

}
