/*
 * A RecyclerView adapter that draws one row per lu_activity entry. An entry with a non-null user
 * is shown as a person, and one with a null user but a non-null name is shown as a group. For each
 * row, the icon and type label come from role, start and weekdays. The person's name is replaced
 * by an alias saved in the "myprefs" SharedPreferences when one matches. Taps on edit, delete and
 * Airbnb rows are not handled here; each sends a LocalBroadcastManager broadcast whose action
 * string names the event and whose extras carry the entry's user or name. User rows dereference
 * SoularCustomClass2.mContext with !!, so it must be set before such a row is bound.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LockusersAdapter( val lockusersarray : List<lu_activity>): RecyclerView.Adapter<LockusersAdapter.LockusersHolder>() {





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockusersHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_lockuser, parent, false)
        return LockusersHolder(v)
    }

    override fun getItemCount(): Int {
        return lockusersarray.size
    }

    override fun onBindViewHolder(holder: LockusersHolder, position: Int) {

        // Holders are recycled, so the row's click listener from an earlier binding is cleared
        // here; only the non-expired Airbnb branch sets a new one.
        holder.itemView.setOnClickListener(null)
        if(lockusersarray[position].user!=null){
            // Alpha and enabled state are reset because a recycled holder may come from an Airbnb
            // row that hid and disabled these views.
            holder.cellusername.alpha = 1f
            holder.cellusername.text = lockusersarray[position].user

            val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val myMap = sharedPref.all
            for ((key, value) in myMap) {
                // Alias keys have their package prefix removed, and the rest is compared with the
                // user after each "." becomes "%2E" and the result is upper-cased. For example,
                // user "a.b" becomes "A%2EB" and matches the key ending "UserAlias_A%2EB". If
                // several keys match, the last one in iteration order wins.
                if(key.contains("UserAlias_")) {
                    val key2 = key.replace("com.gallanor.danalockde.UserAlias_", "")
                    if(lockusersarray[position].user!!.replace(".","%2E").toUpperCase(Locale.getDefault()) == key2){
                        holder.cellusername.text = "$value"
                    }
                }
            }

            holder.celldeleteicon.alpha = 1f
            holder.celldeleteicon.isEnabled = true
            holder.cellediticon.alpha = 1f
            holder.cellediticon.isEnabled = true

            val sharedPref3 = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val myUserusername = sharedPref3.getString("com.gallanor.danalockde.userusername","")
            // When the stored own username matches this row, ignoring case, the delete icon is
            // hidden and disabled. An empty stored value skips the check.
            if(myUserusername.length > 0){

                if(lockusersarray[position].user!!.toUpperCase(Locale.getDefault()) == myUserusername.toUpperCase(Locale.getDefault())){

                    holder.celldeleteicon.alpha = 0f
                    holder.celldeleteicon.isEnabled = false
                }

            }

            // Airbnb rows treat start and end as numeric strings of seconds, so they are
            // multiplied by 1000 for Date. They are formatted in the default time zone; for
            // example, start "86400" shows as 02.01.1970 in UTC. Edit and delete are hidden and
            // disabled for these rows.
            if(lockusersarray[position].role == "AIRBNB"){
                holder.celltypeicon.setImageResource(R.drawable.icon_airbnb_guest)
                val sdf = SimpleDateFormat("dd.MM.yyyy")
                val start = sdf.format(Date(lockusersarray[position].start.toLong() * 1000))
                val end = sdf.format(Date(lockusersarray[position].end.toLong() * 1000))
                holder.cellusername.text = "$start - $end"
                holder.cellusername.alpha = 0.5f
                holder.celltype.text = "${lockusersarray[position].name}"
                holder.celldeleteicon.alpha = 0f
                holder.celldeleteicon.isEnabled = false
                holder.cellediticon.alpha = 0f
                holder.cellediticon.isEnabled = false

                // The name "expired_token" marks a placeholder entry. Its texts come from
                // resources, and tapping the name text sends LOCKUSERS_AIRBNB_EXPIREDTOKEN.
                if(lockusersarray[position].name == "expired_token"){
                    holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.airbnbtokenexpiredlong)}"
                    holder.cellusername.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.airbnbtokenexpired)}"

                    holder.cellusername.setOnClickListener {
                        val intent = Intent("LOCKUSERS_AIRBNB_EXPIREDTOKEN")
                        LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
                    }
                }

                else{
                    // Tapping the whole row broadcasts the invite data: name is sent as the invite
                    // email, and start and end are sent unchanged as strings.
                    holder.itemView.setOnClickListener {
                        val intent = Intent("LOCKUSERS_AIRBNB_GOINVITE")
                        intent.putExtra("airbnbinvite_email", lockusersarray[position].name)
                        intent.putExtra("airbnbinvite_start", lockusersarray[position].start)
                        intent.putExtra("airbnbinvite_end", lockusersarray[position].end)
                        LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
                    }
                }

            }

            else if(lockusersarray[position].role == "AL") {

                holder.celltypeicon.setImageResource(R.drawable.icon_owner)
                holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.admin)}"
            }
            else{
                // A start of "0" selects the permanent icon and label. Otherwise, empty weekdays
                // select the time-limited variant, and any other value selects the recurring one.
                if(lockusersarray[position].start == "0") {

                    holder.celltypeicon.setImageResource(R.drawable.icon_guest_permanent)
                    holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.guestpermanent)}"
                }
                else{
                    if(lockusersarray[position].weekdays == "") {
                        holder.celltypeicon.setImageResource(R.drawable.icon_guest_time)
                        holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.guesttime)}"
                    }
                    else{
                        holder.celltypeicon.setImageResource(R.drawable.icon_guest_recurring)
                        holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.guestrecurring)}"
                    }
                }


            }

            // The edit and delete broadcasts both put the user under "value", and the action
            // string tells them apart; the group branch uses separate actions.
            holder.cellediticon.setOnClickListener {
                val intent = Intent("LOCKUSERS_EDIT_USER")
                // get some information from currently pressed cell
                intent.putExtra("value",lockusersarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
            }

            holder.celldeleteicon.setOnClickListener {
                val intent = Intent("LOCKUSERS_DELETE_USER")
                // get some information from currently pressed cell
                intent.putExtra("value",lockusersarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
            }

        }
        else{
            // Group rows repeat the permanent, time-limited and recurring choice with group icons,
            // and their broadcasts carry name instead of user.
            if(lockusersarray[position].name!=null){
                holder.cellusername.text = lockusersarray[position].name
                holder.cellusername.alpha = 1f
                holder.celldeleteicon.alpha = 1f
                holder.celldeleteicon.isEnabled = true
                holder.cellediticon.alpha = 1f
                holder.cellediticon.isEnabled = true
                if(lockusersarray[position].start == "0") {

                    holder.celltypeicon.setImageResource(R.drawable.icon_group_permanent)
                    holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.grouppermanent)}"
                }
                else{
                    if(lockusersarray[position].weekdays == "") {
                        holder.celltypeicon.setImageResource(R.drawable.icon_group_time)
                        holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.grouptime)}"
                    }
                    else{
                        holder.celltypeicon.setImageResource(R.drawable.icon_group_recurring)
                        holder.celltype.text = "${SoularCustomClass2.mContext?.resources?.getString(R.string.grouprecurring)}"
                    }
                }

                holder.cellediticon.setOnClickListener {
                    val intent = Intent("LOCKUSERS_EDIT_GROUP")
                    // get some information from currently pressed cell
                    intent.putExtra("value",lockusersarray[position].name)
                    LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
                }

                holder.celldeleteicon.setOnClickListener {
                    val intent = Intent("LOCKUSERS_DELETE_GROUP")
                    // get some information from currently pressed cell
                    intent.putExtra("value",lockusersarray[position].name)
                    LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
                }

            }
            else{

                holder.cellusername.text = "unkown.."
            }

        }

    }

    /**
     * Each inflated row looks up its five views once, and the holder keeps them for every later
     * binding.
     */
    class LockusersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellusername = itemView.findViewById<TextView>(R.id.row_lockuser_name)
        val celltype = itemView.findViewById<TextView>(R.id.row_lockuser_type)
        val celltypeicon = itemView.findViewById<ImageView>(R.id.row_lockuser_typeicon)
        val cellediticon = itemView.findViewById<ImageView>(R.id.row_lockuser_btn_edit)
        val celldeleteicon = itemView.findViewById<ImageView>(R.id.row_lockuser_btn_delete)
    }


}
