/*
 * Lists the members of a user group as rows, each with a display name, a role icon and a delete
 * button. RecyclerView inflates rows in onCreateViewHolder and fills them in onBindViewHolder, and
 * the row count is the size of the list. Tapping delete sends an in-app broadcast, action
 * EDITUSERGROUP_DELETE_USER, carrying the member's user string as "value". The removal itself is
 * left to whichever receiver handles that action.
 */
package com.gallanor.danalockde.useraccount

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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_members

class editusergroupAdapter(val locklogarray: List<ug_members>) : RecyclerView.Adapter<editusergroupAdapter.usersindomainHolder>() {

    /**
     * Resolves the name, icon and delete views once when the row is created, so later rebinds only
     * set their contents.
     */
    class usersindomainHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellusername : TextView
        val typeicon : ImageView
        val celldelete: ImageView

        init {
            cellusername = itemView.findViewById(R.id.row_usersindomainwithdelete_name)
            typeicon = itemView.findViewById(R.id.row_usersindomainwithdelete_typeicon)
            celldelete = itemView.findViewById(R.id.row_usersindomainwithdelete_btn_delete)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): editusergroupAdapter.usersindomainHolder {
        // Inflates without attaching, since RecyclerView adds the row to the parent on its own.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomainwithdelete, parent, false)
        return usersindomainHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: editusergroupAdapter.usersindomainHolder, position: Int) {
        // Holders are reused across positions, so opacity is reset each bind rather than inherited
        // from a previous row.
        holder.cellusername.alpha = 1.0f
        holder.cellusername.text = locklogarray[position].user

        // see if we can get an alias for that user
        val prefs = SoularCustomClass2.mContext?.getSharedPreferences("myprefs", 0) ?: throw NullPointerException()
        // alias data
        val prefsallcontent: MutableMap<String, *> = prefs.all
        for ((key, value) in prefsallcontent) {
            if (key.contains("UserAlias_")) {
                val cleanemailbyte = key.replace("com.gallanor.danalockde.UserAlias_", "")
                val testemail : String = locklogarray[position].user.replace(".", "%2E").toUpperCase() // alias keys hold the email upper-cased with dots as %2E
                if (testemail == cleanemailbyte) {
                    // this aliases content compares - so let's show it
                    holder.cellusername.text = value.toString()
                }
            }
        }

        // Role "AL" selects the admin icon, and every other value, empty included, selects the
        // guest icon. Setting an image in both branches clears the icon a recycled row had before.
        if (locklogarray[position].role == "AL") {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
        } else {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)
        }

        // The listener is reassigned on each bind and sends the user found at the position given
        // to that bind.
        holder.celldelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val broadcastIntent = Intent("EDITUSERGROUP_DELETE_USER")
                broadcastIntent.putExtra("value", locklogarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(broadcastIntent)
            }
        });
    }
}
