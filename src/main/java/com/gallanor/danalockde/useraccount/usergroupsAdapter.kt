/*
 * Lists the groups in a domain by name, each row with a delete and an edit control. Rows are
 * inflated in onCreateViewHolder and filled in onBindViewHolder, one per list entry. Neither
 * control changes data here. Each sends an in-app broadcast, USERGROUPS_DELETE_GROUP or
 * USERGROUPS_EDIT_GROUP, with the group's name as "value", for a registered receiver to act on.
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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_groupsindomain

class usergroupsAdapter(val locklogarray: List<ug_groupsindomain>) : RecyclerView.Adapter<usergroupsAdapter.usergroupsHolder>() {

    /**
     * Finds the name label and both action icons once per inflated row, for reuse when the row is
     * rebound.
     */
    class usergroupsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellusername : TextView
        val celldelete: ImageView
        val celledit: ImageView

        init {
            cellusername = itemView.findViewById(R.id.row_usergroups_name)
            celldelete = itemView.findViewById(R.id.row_usergroups_btn_delete)
            celledit = itemView.findViewById(R.id.row_usergroups_btn_edit)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usergroupsAdapter.usergroupsHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_usergroups, parent, false)
        return usergroupsHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: usergroupsAdapter.usergroupsHolder, position: Int) {
        // Reset because recycled rows keep their earlier alpha.
        holder.cellusername.alpha = 1.0f
        holder.cellusername.text = locklogarray[position].name

        // Receivers get only the name, so two groups sharing a name cannot be told apart. The
        // listener is set anew on every bind.
        holder.celldelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val broadcastIntent = Intent("USERGROUPS_DELETE_GROUP")
                broadcastIntent.putExtra("value", locklogarray[position].name)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(broadcastIntent)
            }
        });

        // The edit broadcast differs from delete only in its action string, so a receiver has to
        // register for the action it handles.
        holder.celledit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val broadcastIntent = Intent("USERGROUPS_EDIT_GROUP")
                broadcastIntent.putExtra("value", locklogarray[position].name)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(broadcastIntent)
            }
        });
    }
}
