/*
 * Binds the beacon keys from LocksettingsAutounlockBeacon to rows showing each key and its RSSI
 * text. It turns a row tap into a local broadcast that the activity's receivers handle. The
 * "nobeacon" row shows a localized label with no distance and sends AUTOUNLOCK_REMOVEBEACON, while
 * every other row sends AUTOUNLOCK_ADDBEACON carrying its "major:minor" key.
 */
package com.gallanor.danalockde.locksettings

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

/**
 * Holds the activity's list instance, which the activity refills and then wraps in a fresh
 * adapter.
 */
class LocksettingsAutounlockBeaconAdapter(val rVLocks: ArrayList<String>) : RecyclerView.Adapter<LocksettingsAutounlockBeaconAdapter.InstallLock2Holder>() {

    //------ LIFECYCLE
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallLock2Holder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_beacon, parent, false)
        return InstallLock2Holder(itemView)
    }

    override fun onBindViewHolder(holder: InstallLock2Holder, position: Int) {

        val lock = rVLocks[position]
        holder.cellmajorminor.text = lock
        // Cleared first because holders are reused, so a row without a map entry does not keep a
        // previous row's distance.
        holder.celldistance.text = ""
        val distance = LocksettingsAutounlockBeacon.mAllBeacons_distance.get(lock)
        if (distance != null)
        {
            holder.celldistance.text = distance
        }

        if (lock == "nobeacon")
        {
            // Needs SoularCustomClass2.mContext to be set beforehand; the !! throws otherwise.
            holder.cellmajorminor.text = SoularCustomClass2.mContext!!.resources.getString(R.string.nobeacon)
            holder.celldistance.text = ""

            // Set onClickListener
            holder.itemView.setOnClickListener {
                // Send AUTOUNLOCK_REMOVEBEACON broadcast receiver
                val intent = Intent("AUTOUNLOCK_REMOVEBEACON")
                // You can also include some extra data.
                intent.putExtra("value", lock)
                // LocalBroadcastManager delivers within the app process, reaching the receivers
                // that the activity registered in onCreate.
                LocalBroadcastManager.getInstance(holder!!.cellmajorminor.context).sendBroadcast(intent)
            }

        } else {
            // Set onClickListener
            holder.itemView.setOnClickListener {
                //------ Send AUTOUNLOCK_ADDBEACON broadcast receiver
                val intent = Intent("AUTOUNLOCK_ADDBEACON")
                // You can also include some extra data.
                intent.putExtra("value", lock)
                LocalBroadcastManager.getInstance(holder!!.cellmajorminor.context).sendBroadcast(intent)
            }
        }
    }

    override fun getItemCount(): Int = rVLocks.size

    //------ Return viewholder cell elements
    class InstallLock2Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder, then reused by every onBindViewHolder call.
         */
        val cellmajorminor: TextView = itemView.findViewById<View>(R.id.row_beacon_majorminor) as TextView
        val celldistance: TextView = itemView.findViewById<View>(R.id.row_beacon_distance) as TextView
    }
}
