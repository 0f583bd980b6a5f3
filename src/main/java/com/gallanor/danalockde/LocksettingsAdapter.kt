/*
 * Shows lock settings as a list, one row per semicolon-separated string. onCreateViewHolder
 * inflates a row and caches its views in LocksettingsHolder. onBindViewHolder splits the string,
 * chooses a localized label and value text through the companion-held mContext, and shows or hides
 * parts of the row by changing their alpha. Tapping a row sends the local broadcast
 * "LOCKSETTINGS_BR" carrying the setting key. Rows are recycled, so each bind first resets the
 * shared visual state before a key-specific branch changes it.
 */
package com.gallanor.danalockde

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.SoularCustomClass2.Companion.mContext

/**
 * Holds the list it was given, not a copy, so getItemCount and binding reflect any later change to
 * that list.
 */
class LocksettingsAdapter(val locksettingsarray: ArrayList<String>) : RecyclerView.Adapter<LocksettingsAdapter.LocksettingsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocksettingsHolder {

        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_locksettings, parent, false)

        return LocksettingsHolder(view)
    }
    override fun getItemCount(): Int {
        return locksettingsarray.size
    }

    override fun onBindViewHolder(holder: LocksettingsHolder, position: Int) {
        val currentSetting = locksettingsarray[position]

        var mcellname = ""
        var mvalue = ""

        // Resets arrow, divider, text colour and upgrade label, because a recycled holder keeps
        // whatever the previous key set, such as the hidden arrow and red text of "deletelock".
        holder.celllinebreak.alpha = 1f
        holder.cellarrow.alpha = 1f
        holder.cellname.setTextColor(Color.parseColor("#595968"))
        holder.cellfrimwareupgrade.alpha = 0.0F
        // Row format: "<linebreak flag>;<setting key>[;<value>]"
        val newdata = currentSetting.split(";")
        // A string with no ";" (including "") splits into one part, so the row gets no click
        // handler and no value, and it keeps the divider.
        if (newdata.count() < 2) {
            holder.itemView.setOnClickListener(null)
            holder.cellvalue.alpha = 0f
            return
        }
        // Only the exact flag "0" hides the divider; any other flag shows it.
        if(newdata[0] == "0"){
            holder.celllinebreak.alpha = 0f
        }else{
            holder.celllinebreak.alpha = 1f
        }

        mcellname = newdata[1]
        // Only exactly three parts show a value; two parts, or four or more, hide the value view.
        if(newdata.count() == 3) {
            holder.cellvalue.text = newdata[2]
            mvalue = newdata[2]
            holder.cellvalue.alpha = 1f
        }else{
            holder.cellvalue.alpha = 0f
        }



        // Each branch sets the label and may rewrite the value text; a key not listed falls
        // through to the final else and shows the raw key as its label.
        if (mcellname == "calibrate") {

            holder.cellname.text = mContext?.resources?.getString(R.string.calibration)

        } else if (mcellname == "blocked_to_blocked") {

            holder.cellname.text = mContext?.resources?.getString(R.string.blockedToBlocked)
            if (mvalue == "0") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.off)
            } else {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.on)
            }

        } else if (mcellname == "autolock") {

            holder.cellname.text = mContext?.resources?.getString(R.string.autolock)
            // A value of "1" uses the singular unit and any other non-zero value uses the plural,
            // so "5" shows as "5" followed by the seconds string.
            if (mvalue == "0") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.off)
            } else if (mvalue == "1") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.second)
            } else {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            }

        } else if (mcellname == "relay1") {

            holder.cellname.text = mContext?.resources?.getString(R.string.switchtimerelais)
            if (mvalue == "0") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.permanent)+""
            } else if (mvalue == "1") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.second)
            } else {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            }

        } else if (mcellname == "relay2") {

            holder.cellname.text = mContext?.resources?.getString(R.string.switchtimerelais2)
            if (mvalue == "0") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.permanent)+""
            } else if (mvalue == "1") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.second)
            } else {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            }

        } else if (mcellname == "relay2_delay") {

            holder.cellname.text = mContext?.resources?.getString(R.string.switchtimerelais2delay)
            // Unlike the other timers, zero here is shown as a duration ("0" plus the plural
            // unit), not as off or permanent.
            if (mvalue == "0") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            } else if (mvalue == "1") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.second)
            } else {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            }

        } else if (mcellname == "speed") {

            holder.cellname.text = mContext?.resources?.getString(R.string.speed)
            // Values "1" to "4" map to named speeds; anything else, including "5", "" or a missing
            // value, shows the fastest label.
            if (mvalue == "1") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.speedslowest)+""
            } else if (mvalue == "2") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.speedslow)+""
            } else if (mvalue == "3") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.speednormal)+""
            } else if (mvalue == "4") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.speedfast)+""
            } else {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.speedfastest)+""
            }

        } else if (mcellname == "lockname") {

            holder.cellname.text = mContext?.resources?.getString(R.string.name)

        } else if (mcellname == "autounlock") {

            holder.cellname.text = mContext?.resources?.getString(R.string.autounlock)

        } else if (mcellname == "widget") {

            holder.cellname.text = mContext?.resources?.getString(R.string.widget)

        } else if (mcellname == "brake_and_go_back") {

            holder.cellname.text = mContext?.resources?.getString(R.string.spring)
            if (mvalue == "0") {
                holder.cellvalue.text = mContext?.resources?.getString(R.string.off)
            } else if (mvalue == "1") {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.second)
            } else {
                holder.cellvalue.text = mvalue+" " + mContext?.resources?.getString(R.string.seconds)
            }

        } else if (mcellname == "bridge") {

            holder.cellname.text = mContext?.resources?.getString(R.string.bridge)

        } else if (mcellname == "danapad") {

            holder.cellname.text = mContext?.resources?.getString(R.string.danapad)

        } else if (mcellname == "airbnb") {

            holder.cellname.text = mContext?.resources?.getString(R.string.airbnb)

        } else if (mcellname == "deletelock") {

            holder.cellarrow.alpha = 0f
            holder.cellname.text = mContext?.resources?.getString(R.string.deletelock)
            holder.cellname.setTextColor(Color.parseColor("#EB5635"))

        } else if (mcellname == "batterylevel") {

            holder.cellarrow.alpha = 0f
            holder.cellname.text = mContext?.resources?.getString(R.string.batterylevel)
            holder.cellvalue.text = "${newdata.getOrElse(2) { "" }}%"

        } else if (mcellname == "timezone") {

            holder.cellarrow.alpha = 0f
            holder.cellname.text = mContext?.resources?.getString(R.string.timezone)
            holder.cellfrimwareupgrade.text = mContext?.resources?.getString(R.string.notimezoneshort)

            if (newdata.getOrElse(2) { "NOINFO" } == "NOINFO") {
                holder.cellvalue.alpha = 0f
                holder.cellfrimwareupgrade.alpha = 1f
            } else {
                holder.cellvalue.text = "${newdata[2]}"
                holder.cellarrow.alpha = 1f
            }

        } else if (mcellname == "firmware") {

            holder.cellarrow.alpha = 0f
            holder.cellname.text = mContext?.resources?.getString(R.string.firmware)
            holder.cellfrimwareupgrade.text = mContext?.resources?.getString(R.string.upgrade)
            // When isAlowerthenB reports the version as lower than latestV3FW, the upgrade label
            // replaces the value. Otherwise the version is shown with an arrow. In both branches a
            // missing or "NOINFO" version shows only the arrow.
            if(SDUhelperclass.isAlowerthenB(newdata.getOrElse(2) { "NOINFO" }, latestV3FW)){
                if (newdata.getOrElse(2) { "NOINFO" } == "NOINFO") {
                    holder.cellvalue.alpha = 0f
                    holder.cellfrimwareupgrade.alpha = 0f
                    holder.cellarrow.alpha = 1f
                } else {
                    holder.cellvalue.alpha = 0f
                    holder.cellfrimwareupgrade.alpha = 1f
                }
            }else{
                if (newdata.getOrElse(2) { "NOINFO" } == "NOINFO") {
                    holder.cellvalue.alpha = 0f
                    holder.cellfrimwareupgrade.alpha = 0f
                    holder.cellarrow.alpha = 1f
                } else {
                    holder.cellvalue.text = "${newdata[2]}"
                    holder.cellarrow.alpha = 1f
                }
            }



            holder.cellname.text = mContext?.resources?.getString(R.string.firmware)

        } else {

            holder.cellname.text = mcellname

        }

        // Every row that reaches this point is clickable, unknown keys included. The listener
        // captures mcellname, so receivers get the setting key in the "value" extra, not the shown
        // value. A new listener replaces the old one on each bind.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent("LOCKSETTINGS_BR")
                intent.putExtra("value", mcellname)
                // LocalBroadcastManager delivers only to receivers registered in this app process.
                val localBroadcastManager = LocalBroadcastManager.getInstance(holder.cellname.context)
                localBroadcastManager.sendBroadcast(intent)

            }
        })


    }

    /**
     * Finds each view once per inflated row, so binding does no lookups. The unchecked casts throw
     * if row_locksettings lacks one of these ids or has a different view type under it.
     */
    class LocksettingsHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val cellname = itemView.findViewById(R.id.row_locksettings_name) as TextView
        val cellvalue = itemView.findViewById(R.id.row_locksettings_value) as TextView
        val cellarrow = itemView.findViewById(R.id.row_locksettings_arrow) as ImageView
        val celllinebreak = itemView.findViewById(R.id.row_locksettings_linebreak) as ImageView
        /**
         * Serves both as the firmware upgrade label and as the timezone hint, with its text set by
         * whichever branch is bound.
         */
        val cellfrimwareupgrade = itemView.findViewById(R.id.row_locksettings_firmwareupgrade) as TextView
    }

}
