/*
 * Binds a RecyclerView list of DLV3Key pads to row_danapad rows. Each row shows the alias, a
 * Bluetooth icon, a status line, and link/unlink, info and settings buttons. Row state comes from
 * shared static maps on LockSettingsDanapadPairingActivity, keyed by upper-cased device id, and
 * from the lock currently selected in MainActivity. The buttons do no work themselves: each sends
 * a local broadcast whose action names the request and whose "value" extra is the pad's device id,
 * and a receiver registered with LocalBroadcastManager carries out the request.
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

import com.prirevel.keys.DLV3Key
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

import java.util.ArrayList

class LocksettingsDanapadAdapter(val rVLocks: ArrayList<DLV3Key>) : RecyclerView.Adapter<LocksettingsDanapadAdapter.DanapadHolder>() {

    /**
     * Looks up the row's views once per inflated row, so onBindViewHolder can reuse them when
     * RecyclerView recycles the holder.
     */
    class DanapadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellalias = itemView.findViewById<TextView>(R.id.row_danapad_alias)
        val cellstatus = itemView.findViewById<TextView>(R.id.row_danapad_detail)
        val cellbluetoothicon= itemView.findViewById<ImageView>(R.id.row_danapad_bluetoothicon)
        val cellgetinfo= itemView.findViewById<ImageView>(R.id.row_danapad_btn_getinfo)
        val celllinkunlink= itemView.findViewById<ImageView>(R.id.row_danapad_btn_link_unlink)
        val cellsettings= itemView.findViewById<ImageView>(R.id.row_danapad_btn_settings)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DanapadHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_danapad, parent, false)
        return DanapadHolder(view)
    }

    override fun getItemCount(): Int {

        return rVLocks.size
    }

    override fun onBindViewHolder(holder: DanapadHolder, position: Int) {

        //1. MAIN TEXT (ALIAS)
        val key = rVLocks[position]
        holder.cellalias.text = key.alias
        // Opacity is set on every bind so that a reused holder always shows the alias fully
        // opaque.
        holder.cellalias.alpha=1.0f

        //2.BLUETOOTH IMAGE (Hängt ab von Bluetooth Verbindung)
        if (LockSettingsDanapadPairingActivity.mAllInstallableDanaPads[key.deviceId.toUpperCase()]!= null)
        {
            // The pad counts as in Bluetooth range when its upper-cased id has any entry in
            // mAllInstallableDanaPads, so that map must be keyed in upper case for the lookup to
            // hit.
            holder.cellbluetoothicon.setImageResource(R.drawable.bluetoothicon_active)
        }
        else
        {
            holder.cellbluetoothicon.setImageResource(R.drawable.bluetoothicon)
        }

        // 3a. Wenn inaktiv -> grauer Statustext und leerer Detailstext
        if (LockSettingsDanapadPairingActivity.danaPad_Lock_Dict[key.deviceId.toUpperCase()]==null)
        {
            // No lock is mapped to this pad in danaPad_Lock_Dict.
            holder.celllinkunlink.setImageResource(R.drawable.icon_link_inactive)
            holder.celllinkunlink.setOnClickListener(null)
            holder.cellstatus.text="" 
            holder.cellstatus.setTextColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.dana_darkgreylight))
        }
        else
        {
            // 3b. Wenn ACTIVE. Status text -> Detailtext
            if(LockSettingsDanapadPairingActivity.danaPad_Lock_Dict[key.deviceId.toUpperCase()]== MainActivity.rVkeys[MainActivity.rVkeys_selected].toUpperCase())
            {

                // 3d. ALIAS und BLUETOOTH bleiben, der Detailstext wird angepasst.
                holder.celllinkunlink.setImageResource(R.drawable.icon_unlink)
                // This branch runs when the lock id stored for this pad equals the upper-cased id
                // at rVkeys_selected in MainActivity.rVkeys, so stored values must also be upper
                // case to match.
                holder.cellstatus.setTextColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))
                holder.celllinkunlink.setOnClickListener()
                {
                    // 3c. UNLINK BUTTON
                    val broadcaseIntent = Intent("DANAPAD_UNPAIR")
                    broadcaseIntent.putExtra("value",key.deviceId)
                    LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(broadcaseIntent)

                }
                val rtrn = MainActivity.rVkeys[MainActivity.rVkeys_selected]

                // Searches mKeys for the selected lock by comparing both ids upper-cased, then
                // builds the status as first linked string, alias and second linked string joined
                // by single spaces. If several keys match, the last one wins.
                for ((_, keylinked) in MainActivity.mKeys.withIndex())
                {
                    if (keylinked.deviceId.toUpperCase() == rtrn.toUpperCase())
                    {
                        holder.cellstatus.text = SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked1) + " " + keylinked.alias + " " + SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked2)
                    }
                }
            }
            else
            {
                // 3b. Sonst -> Link-Icon. Detailtext bleibt leer.
                holder.celllinkunlink.setImageResource(R.drawable.icon_link)
                // The pad is linked to some other lock, so the row offers linking it to the
                // selected one.
                holder.cellstatus.text="" 
                holder.celllinkunlink.setOnClickListener() {
                    // 3b. Link Button
                    val broadcaseIntent = Intent("DANAPAD_PAIR")
                    broadcaseIntent.putExtra("value", key.deviceId)
                    LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(broadcaseIntent)
                }

            }

        }

        holder.cellgetinfo.setOnClickListener()
        {
            // 4. Get Info
            val broadcaseIntent = Intent("DANAPAD_GETINFO")
            broadcaseIntent.putExtra("value",key.deviceId)
            LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(broadcaseIntent)
        }

        holder.cellsettings.setOnClickListener()
        {
            //5. Settings
            val broadcaseIntent = Intent("DANAPAD_SETTINGS")
            broadcaseIntent.putExtra("value",key.deviceId)
            // Settings also passes the alias under "alias", so the receiver can show the name
            // without looking the key up.
            broadcaseIntent.putExtra("alias",key.alias)
            LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(broadcaseIntent)
        }

    }

}
