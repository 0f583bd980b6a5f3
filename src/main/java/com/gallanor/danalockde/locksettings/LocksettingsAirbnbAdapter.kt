/*
 * Shows a list of ab_appartment entries, one row per entry, with the entry's name and a picture
 * loaded by Glide. Each row checks whether its entry id equals the listing_id of
 * LocksettingsAirbnb.misassociated and shows either an unlink button (with a "linked" status that
 * names the selected key's alias) or a link button. Clicks do not change anything here. They send
 * a local broadcast whose action says link or unlink, with the entry id in the "value" extra, for
 * a receiver elsewhere to act on. Rows read the shared static state in MainActivity,
 * LocksettingsAirbnb and SoularCustomClass2.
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
import com.bumptech.glide.Glide
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.ab_appartment

class LocksettingsAirbnbAdapter(val locklogarray: MutableList<ab_appartment>) : RecyclerView.Adapter<LocksettingsAirbnbAdapter.notificationsHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewtype: Int): notificationsHolder {
        val layoutInflater = LayoutInflater.from(parent?.context)
        val cellForRow = layoutInflater.inflate(R.layout.row_airbnb, parent, false)

        return notificationsHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: notificationsHolder, position: Int) {
        holder?.cellname?.text=locklogarray[position].name
        // replace swaps every occurrence of "large" in the URL, so ".../large/a.jpg" becomes
        // ".../small/a.jpg".
        var picture_url=locklogarray[position].picture_url.replace("large","small")
        // The image is loaded through the shared SoularCustomClass2.mContext rather than the
        // parent's context; the !! throws if that context is null.
        Glide.with(SoularCustomClass2.mContext!!).load(picture_url).into(holder.cellimage)


        // This is null when there is no association or it has no airbnb part, so the row then
        // shows the link button unless the entry id is also null.
        val current_associated_airbnb_id= LocksettingsAirbnb.misassociated?.airbnb?.listing_id

        if(current_associated_airbnb_id==locklogarray[position].id) {
            //show unlink btn
            //set air unlink btn
            var key_alias = ""
            // The selected device id is uppercased here and each key's deviceId is uppercased
            // below, so the comparison ignores case; both !! throw if the list or the selection is
            // null.
            var rVkeys_temp = (MainActivity.rVkeys!!.get(MainActivity.rVkeys_selected!!) as String).toUpperCase()

            var dlkey: DLKey? = null
            // The loop never breaks, so if several keys match, the last one wins.
            for (key in MainActivity.mKeys) {
                if (key.deviceId.toUpperCase() == rVkeys_temp) {
                    dlkey = key
                }
            }

            // If no key matches, key_alias stays at its initial value and the status text is built
            // without an alias.
            if (dlkey != null) {
                key_alias = dlkey!!.alias
            }

            holder?.cellstatus?.text = SoularCustomClass2.mContext!!.getString(R.string.airbnbislinked1) + " " + key_alias + SoularCustomClass2.mContext!!.getString(R.string.airbnbislinked2)
            // Visibility is switched by alpha rather than by hiding the view; the visible button
            // also gets the higher elevation, so where the two overlap it is drawn and touched in
            // front.
            holder?.cellbtnunlink?.alpha = 1f
            holder?.cellbtnlink?.alpha = 0f

            holder?.cellbtnlink?.elevation = 0f
            holder?.cellbtnunlink?.elevation = 1f

            holder?.cellbtnunlink?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var intent = Intent("LOCKSETTINGSAIRBNB_RESPONSE_UNLINK")
                    // The listener captures the position from this bind, so it sends the id of the
                    // entry this row was bound to.
                    intent.putExtra("value", locklogarray[position].id)
                    LocalBroadcastManager.getInstance(holder.cellname!!.context).sendBroadcast(intent)
                }

            })
        } else {
            // Clearing the status stops a recycled row from keeping the linked text from an
            // earlier bind.
            holder?.cellstatus?.text=""

            holder?.cellbtnunlink?.alpha = 0f
            holder?.cellbtnlink?.alpha = 1f

            holder?.cellbtnlink?.elevation = 1f
            holder?.cellbtnunlink?.elevation = 0f

            holder?.cellbtnlink?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var intent = Intent("LOCKSETTINGSAIRBNB_RESPONSE_LINK")
                    intent.putExtra("value", locklogarray[position].id)
                    LocalBroadcastManager.getInstance(holder.cellname!!.context).sendBroadcast(intent)
                }

            })
        }
    }

    /**
     * Looks up the row's five views once per inflated row, so binds reuse them.
     */
    class notificationsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellname: TextView
        val cellstatus: TextView
        val cellbtnlink: ImageView
        val cellbtnunlink: ImageView
        val cellimage: ImageView

        init {
            cellname = itemView.findViewById(R.id.row_airbnb_name)
            cellstatus = itemView.findViewById(R.id.row_airbnb_status)
            cellbtnlink = itemView.findViewById(R.id.row_airbnb_btn_link)
            cellbtnunlink= itemView.findViewById(R.id.row_airbnb_btn_unlink)
            cellimage= itemView.findViewById(R.id.row_airbnb_image)
        }
    }
}
