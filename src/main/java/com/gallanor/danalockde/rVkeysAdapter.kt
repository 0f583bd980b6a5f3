/*
 * Shows each stored lock identifier as a fixed-width row with an open, closed or unknown status
 * icon. Aliases come from MainActivity.mKeys, and state comes from MainActivity's last-seen and
 * lock-state maps, which are keyed by upper-cased device id. Tapping a status icon sends a local
 * UNLOCK_WITHOUTSPRING broadcast carrying that identifier, for a receiver elsewhere to act on.
 */
package com.gallanor.danalockde

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class rVkeysAdapter(val rVKeys: ArrayList<String>) :
    RecyclerView.Adapter<rVkeysAdapter.rVKeysHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): rVKeysHolder {
        /**
         * Render a view for rVList
         */
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_rvkeys, parent, false)
        // Integer division gives one percent of the device width, so a width of 1080 gives 10 and
        // the row becomes 700 wide; 1085 also gives 700.
        val dp = MainActivity.deviceswidth / 100
        val paramsMargin = ViewGroup.LayoutParams.WRAP_CONTENT
        val paramsUpdate = LinearLayout.LayoutParams(paramsMargin, paramsMargin)
        paramsUpdate.width = dp * 70
        v.layoutParams = paramsUpdate

        return rVKeysHolder(v)
    }

    override fun getItemCount(): Int {
        return rVKeys.size
    }

    override fun onBindViewHolder(holder: rVKeysHolder, position: Int) {
        // Reset status icon, rotation and name colour until the lock state is known
        holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
        // A zero-length animation from 0 to 0 puts back any rotation that a recycled row may still
        // show.
        ObjectAnimator.ofFloat(holder.lockstatus, View.ROTATION, 0f, 0f).apply {
            duration = 0
            start()
        }
        holder.lockname.setTextColor(Color.rgb(224, 225, 225))

        var alias = rVKeys[position]
        // Matching is case-insensitive; without a match the raw identifier is shown with the
        // unknown status.
        for (lock in MainActivity.mKeys) {
            if (alias.toUpperCase() == lock.deviceId.toUpperCase()) {
                alias = lock.alias
                // The state is applied only once the device has a last-seen entry, so a lock state
                // on its own leaves the reset defaults in place.
                if (MainActivity.mAllDevices_lastseen[lock.deviceId.toUpperCase()] != null) {
                    // Lock state 0 shows open in green and 1 shows closed in red; any other value
                    // or a missing entry falls back to unknown.
                    when (MainActivity.mAllDevices_lockstate[lock.deviceId.toUpperCase()]) {
                        0 -> {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_open)
                            holder.lockname.setTextColor(Color.rgb(180, 206, 75))
                        }
                        1 -> {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_close)
                            holder.lockname.setTextColor(Color.rgb(234, 86, 53))
                        }
                        else -> {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                            holder.lockname.setTextColor(Color.rgb(224, 225, 225))
                        }
                    }
                }
            }
        }
        holder.lockname.text = alias


        /**
         * Setup onClickListener for rVList
         */
        holder.lockstatus.setOnClickListener {
            // Unlock
            var unlockWithoutSpring: Intent = Intent("UNLOCK_WITHOUTSPRING")
            // The extra is the list entry itself, not the alias shown in the row.
            unlockWithoutSpring.putExtra("value", rVKeys[position])
            LocalBroadcastManager.getInstance(holder.lockname.context)
                .sendBroadcast(unlockWithoutSpring)
        }
    }

    /**
     * Use a ViewHolder to dynamically present content
     */
    class rVKeysHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertions make row creation fail with an exception if row_rvkeys lacks
         * either view.
         */
        val lockname = itemView.findViewById<TextView>(R.id.lockname)!!
        val lockstatus = itemView.findViewById<ImageView>(R.id.lockstatus)!!
    }
}
