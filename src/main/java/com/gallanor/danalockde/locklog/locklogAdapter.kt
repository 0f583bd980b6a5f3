/*
 * Shows lock log entries in a RecyclerView, one row per ll_activity, with the user name or its
 * stored alias, the time, the day and a month name, and an icon for the event. onCreateViewHolder
 * inflates row_locklog and wraps it in a locklogHolder, which looks up the row's four views once.
 * onBindViewHolder then fills those views for each position. Binding reads the static
 * SoularCustomClass2.mContext and dereferences it with !!, so it must be non-null before any row
 * binds.
 */
package com.gallanor.danalockde.locklog

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.ll_activity
import java.text.SimpleDateFormat
import java.util.Date

class locklogAdapter (val locklogarray: List<ll_activity>) : RecyclerView.Adapter<locklogAdapter.locklogHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): locklogHolder {

        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_locklog, parent, false)
        return locklogHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        // The list is read as given, so an empty list shows no rows.
        return locklogarray.size
    }


    override fun onBindViewHolder(holder: locklogHolder, position: Int) {
        val sdf = SimpleDateFormat("HH:mm")
        val sdf2 = SimpleDateFormat("dd")
        val sdf3 = SimpleDateFormat("MM") // leading zeros
        // The timestamp is in seconds and Date expects milliseconds, so 60 becomes 60000.
        val datetime = Date(locklogarray[position].timestamp.toLong()*1000)
        val formattedTime  = sdf.format(datetime)
        val formattedDay = sdf2.format(datetime)
        val formattedMonth = sdf3.format(datetime)
        // "MM" always yields "01" to "12", so exactly one branch below assigns the month string.
        var formattedMonthnew : String? = null
        if (formattedMonth == "01") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.jan).toString()}
        else if (formattedMonth == "02") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.feb).toString()}
        else if (formattedMonth == "03") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.mar).toString()}
        else if (formattedMonth == "04") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.apr).toString()}
        else if (formattedMonth == "05") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.may).toString()}
        else if (formattedMonth == "06") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.jun).toString()}
        else if (formattedMonth == "07") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.jul).toString()}
        else if (formattedMonth == "08") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.aug).toString()}
        else if (formattedMonth == "09") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.sept).toString()}
        else if (formattedMonth == "10") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.oct).toString()}
        else if (formattedMonth == "11") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.nov).toString()}
        else if (formattedMonth == "12") {formattedMonthnew = SoularCustomClass2.mContext?.resources?.getString(R.string.dec).toString()}

        // Shows the raw user first, so the row keeps it when no alias key matches below.
        holder.cellusername.setText(locklogarray[position].user)


        // replace the user name with a stored alias from shared preferences, if any
            val mSharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            // The loop scans every stored preference. If several keys match, the last one iterated
            // sets the text.
            var allEntries: Map<String, *> = mSharedPreferences.getAll()
            for ((key, value) in allEntries) {
                if (key.contains("UserAlias_")) {
                    // Strips the package prefix, leaving the encoded user part of the key.
                    var username = key.replace("com.gallanor.danalockde.UserAlias_","")
                    // Encodes the user in the same form as the key before comparing. For example,
                    // "a.b" becomes "A%2EB", which matches the key
                    // "com.gallanor.danalockde.UserAlias_A%2EB".
                    var tmp1 = locklogarray[position].user.replace(".","%2E")
                    tmp1 = tmp1.toUpperCase()
                    if (tmp1 == username){
                        holder.cellusername.setText(value.toString())}
                }
            }


        holder.celltime.setText(formattedTime)
        // Produces text such as "05. " followed by the localized month name.
        holder.celldate.setText(formattedDay + ". " + formattedMonthnew)
        // Only event ids 1 to 3 set an icon. Other ids clear the image, so a recycled row shows
        // no icon.
        if (locklogarray[position].entry.eventid == 1){
            holder.celleventimg.setImageResource(R.drawable.logact_lock)
        }
        else if (locklogarray[position].entry.eventid == 2){
            holder.celleventimg.setImageResource(R.drawable.logact_unlock)
        }
        else if (locklogarray[position].entry.eventid == 3){
            holder.celleventimg.setImageResource(R.drawable.logact_autounlock)
        }
        else {
            holder.celleventimg.setImageDrawable(null)
        }

    }


    /**
     * Caches the row's views so findViewById runs once per inflated row instead of on every bind.
     */
    class locklogHolder(v: View) : RecyclerView.ViewHolder(v){
        val cellusername: TextView
        val celldate : TextView
        val celltime : TextView
        val celleventimg: ImageView

        init {
            cellusername = v.findViewById<TextView>(R.id.row_locklog_username)
            celldate = v.findViewById<TextView>(R.id.row_locklog_date)
            celltime = v.findViewById<TextView>(R.id.row_locklog_time)
            celleventimg = v.findViewById<ImageView>(R.id.row_locklog_eventimg)

        }

    }




}
