/*
 * Shows the domain's users in a RecyclerView, one row each with a display name, a role icon and a
 * delete icon. Binding reads the "myprefs" shared preferences for stored aliases and the own user
 * name, so SoularCustomClass2.mContext must be set before any row is bound. Tapping delete on
 * another user's row does not remove anything here; it sends a local "USERSINDOMAIN_DELETE_USER"
 * broadcast carrying that user name.
 */
package com.gallanor.danalockde.useraccount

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
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

class usersindomainAdapter(val locklogarray:List<mc_userindomain>): RecyclerView.Adapter<usersindomainAdapter.usersindomainHolder>() {
    class usersindomainHolder(itemView: View):  RecyclerView.ViewHolder(itemView){
        val cellusername: TextView =itemView.findViewById(R.id.row_usersindomainwithdelete_name)
        val typeicon: ImageView=itemView.findViewById(R.id.row_usersindomainwithdelete_typeicon)
        val celldelete: ImageView=itemView.findViewById(R.id.row_usersindomainwithdelete_btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val view= LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomainwithdelete, parent, false)
        return usersindomainHolder(view)
    }
    override fun getItemCount(): Int = locklogarray.size

    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {
        // Holders are recycled, so alpha and text are reset on every bind before the alias lookup
        // may replace the name.
        holder.cellusername.alpha=1.0f
        holder.cellusername.text=locklogarray[position].user
        //prüfen ob ein taublicher Name eingegeben wurde
        val sharedpref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val allkeys= sharedpref.all
        for (key in allkeys) {
            val keywert=key.key
            if (keywert.contains("UserAlias_")){
                // Key and user name must match in the same encoded form: user "a.b" becomes
                // "A%2EB" and matches key "com.gallanor.danalockde.UserAlias_A%2EB". The alias
                // value then replaces the shown name.
                val pref_kurzname=key.key.replace("com.gallanor.danalockde.UserAlias_","")
                val searchusername = locklogarray[position].user.replace(".", "%2E").toUpperCase()
                if (searchusername== pref_kurzname){
                    holder.cellusername.setText(key.value.toString())
                }
            }
        }
        // Only role "AL" gets the admin icon; any other role, including empty, shows the guest
        // icon.
        when (locklogarray[position].role){
            "AL" -> {
                holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
            }
            else -> {
                holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)

            }
        }
        //Ermitteln, ob es der eigenen Account oder einen anderen ist. Bei dem eigenen kann nicht gelöscht werden
        val usernameFirebase= SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userusername", "")
        // Case-insensitive match against the stored own user name; the own row hides the
        // delete icon via alpha and has no click action on it.
        if (locklogarray[position].user.toUpperCase()==usernameFirebase!!.toUpperCase()) { holder.celldelete.alpha=0.0f; holder.celldelete.setOnClickListener(null) } else{
            // Alpha and listener are set again because this holder may have been reused from the
            // own-user row.
            holder.celldelete.alpha=1.0f
            holder.celldelete.setOnClickListener {
               val refreshintent = Intent("USERSINDOMAIN_DELETE_USER")
               // The name sent is the one at the position this row was bound to.
               refreshintent.putExtra("value", locklogarray[position].user)
               LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(refreshintent)
           }
        }
    }
}
