/*
 * Shows each entry's name in a row and marks the row whose name equals the value stored under
 * "nametoinvitetemp" in "myprefs". Tapping a row writes that row's name to the same key and calls
 * notifyDataSetChanged, which rebinds every visible row so the mark moves to the tapped one. The
 * selection lives only in preferences, read through SoularCustomClass2.mContext, which is
 * dereferenced with !! and so must be set before binding.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

class LockusersGroupsindomainAdapter(val locklogarray: List<mc_userindomain>) : RecyclerView.Adapter<LockusersGroupsindomainAdapter.usersindomainHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomain, parent, false)
        return usersindomainHolder(v)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holderview_usersindomainHolder: usersindomainHolder, position: Int) {

        //Prefill with some settings - everything invisible
        holderview_usersindomainHolder.cellselected.alpha = 0F
        holderview_usersindomainHolder.cellusername_new.isEnabled = false
        holderview_usersindomainHolder.cellusername_new.alpha = 0F
        // Together with zero alpha and disabling, a width of one pixel keeps the edit field out of
        // sight.
        holderview_usersindomainHolder.cellusername_new.layoutParams.width = 1

        holderview_usersindomainHolder.cellusername.text = locklogarray[position].name

        //Set background if the chosen user is in this cell
        var settings: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tempguestname = settings?.getString("com.gallanor.danalockde.nametoinvitetemp", "")
        // Matching is by name, so several entries sharing a name would all appear selected.
        if (tempguestname == locklogarray[position].name) {
            holderview_usersindomainHolder.cellselected.alpha = 1.0F
        }

        //Row click
        holderview_usersindomainHolder.itemView.setOnClickListener {

            //Set thie new username
            var settings: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            var editor: SharedPreferences.Editor = settings.edit()
            editor.putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].name)
            // commit writes synchronously, so the rebinding triggered next already reads the new
            // name.
            editor.commit()
            notifyDataSetChanged()

        }

    }


    class usersindomainHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellusername: TextView  = itemView.findViewById<TextView>(R.id.row_usersindomain_name)
        val cellselected: ImageView  = itemView.findViewById<ImageView>(R.id.row_usersindomain_selected)
        /**
         * The view is looked up as an EditText but exposed through the TextView type.
         */
        val cellusername_new: TextView  = itemView.findViewById<EditText>(R.id.row_usersindomain_name_new)
    }



}
