/*
 * Shows a list of adv_advertisment entries as notification rows in a RecyclerView. Each row shows
 * the entry's body and reveals OK and Cancel buttons only for the controls the entry lists. A tap
 * sends a local broadcast carrying the entry's token, and receivers registered for those actions
 * handle the response.
 */
package com.gallanor.danalockde.notifications

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisment

class notificationsAdapter(val locklogarray: List<adv_advertisment>): RecyclerView.Adapter<notificationsAdapter.notificationsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): notificationsAdapter.notificationsHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, but the parent still
        // supplies layout params.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_notifications, parent, false)
        return notificationsHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: notificationsAdapter.notificationsHolder, position: Int) {



        var cellBodyText = ""

        //Append "accepts invitation" suffix
        if(locklogarray[position].template == "inviteshadow"){
            // For invites, "'ss" becomes "'s" (case-sensitive, since ignoreCase is false), and the
            // accept-invite text is appended after a space.
            cellBodyText = locklogarray[position].body.replace("'ss","'s", false) + " " + SoularCustomClass2.mContext?.resources?.getString(R.string.acceptinvite)
        }else{
            cellBodyText = locklogarray[position].body

        }

        holder.cellbody.text = cellBodyText

        //Hide buttons at first
        holder.cellbtnok.alpha = 0f
        holder.cellbtnok.setOnClickListener(null)
        // Holders are reused, so both buttons start hidden; otherwise a button shown for an
        // earlier row would stay visible.
        holder.cellbtncancel.alpha = 0f
        holder.cellbtncancel.setOnClickListener(null)

        // Ids other than ok and cancel are ignored, and an empty list leaves both buttons hidden.
        for (control in locklogarray[position].controls){

            //show ok button
            if (control.id == "ok") {
                holder.cellbtnok.alpha = 1f
                holder.cellbtnok.setOnClickListener ({

                    val intent = Intent("NOTIFICATION_RESPONSE_OK")

                    // The token tells the receiver which notification the answer belongs to.
                    intent.putExtra("value", locklogarray[position].token)
                    LocalBroadcastManager.getInstance(holder.cellbody.context).sendBroadcast(intent)

                })
            }
            //show cancel button
            if (control.id == "cancel") {
                holder.cellbtncancel.alpha = 1f
                holder.cellbtncancel.setOnClickListener ({

                    val intent = Intent("NOTIFICATION_RESPONSE_CANCEL")

                    intent.putExtra("value", locklogarray[position].token)
                    LocalBroadcastManager.getInstance(holder.cellbody.context).sendBroadcast(intent)

                })
            }

        }


    }


    class notificationsHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        val cellbody: TextView = itemView.findViewById<TextView>(R.id.row_notifications_body)
        /**
         * ImageButton extends ImageView, so the lookup fits this field.
         */
        val cellbtnok: ImageView = itemView.findViewById<ImageButton>(R.id.row_notifications_btn_ok)
        val cellbtncancel: ImageView = itemView.findViewById<ImageButton>(R.id.row_notifications_btn_cancel)

    }

}
