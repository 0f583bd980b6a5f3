/*
 * Lists domain users as rows, each with a display name, an icon chosen by role and an add button.
 * RecyclerView builds rows through onCreateViewHolder and fills them in onBindViewHolder, and
 * getItemCount sets how many rows there are. Tapping a row's button sends an in-app broadcast,
 * action ADDUSERTOGROUP_ADD_USER, with that row's user string in the "value" extra. Any receiver
 * registered for that action does the actual adding.
 */
package com.gallanor.danalockde.useraccount

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

class addusertogroupAdapter(val locklogarray: List<mc_userindomain>) : RecyclerView.Adapter<addusertogroupAdapter.usersindomainHolder>() {

    /**
     * Looks up the three row views once per inflated row, so rebinding a recycled row reuses them
     * without searching the layout again.
     */
    class usersindomainHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellusername : TextView
        val typeicon : ImageView
        val celladd: Button

        init {
            cellusername = itemView.findViewById(R.id.row_usersindomainwithdelete_name)
            typeicon = itemView.findViewById(R.id.row_usersindomainwithdelete_typeicon)
            celladd = itemView.findViewById(R.id.btn_addthisuser)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): addusertogroupAdapter.usersindomainHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_addusertogroup, parent, false)
        return usersindomainHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: addusertogroupAdapter.usersindomainHolder, position: Int) {
        // Recycled holders keep earlier view state, so alpha is set back to fully opaque on every
        // bind.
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

        // Only the exact role "AL" gets the admin icon, and any other role gets the guest icon.
        // Both branches set the image, so a recycled row never keeps an old icon.
        if (locklogarray[position].role == "AL") {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
        } else {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)
        }

        // The listener is replaced on every bind, so a click sends the user at the position passed
        // to this bind.
        holder.celladd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val broadcastIntent = Intent("ADDUSERTOGROUP_ADD_USER")
                broadcastIntent.putExtra("value", locklogarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(broadcastIntent)
            }
        });
    }
}
