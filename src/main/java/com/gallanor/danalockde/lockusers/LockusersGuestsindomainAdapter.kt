/*
 * Renders each mc_userindomain as a row and records the tapped user in the "myprefs" preference
 * nametoinvitetemp. The "DUMMY.USER" row shows an editable field instead of a label, and its text
 * is saved under a separate key on every edit. Labels are replaced by aliases stored under
 * "UserAlias_" keys. Every click commits the selection and calls notifyDataSetChanged, so all rows
 * rebind and the check mark moves. Every preference access relies on SoularCustomClass2.mContext
 * being set, because of the !!.
 */
package com.gallanor.danalockde.lockusers

import android.text.Editable
import android.text.TextWatcher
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

class LockusersGuestsindomainAdapter (val locklogarray: List<mc_userindomain>) : RecyclerView.Adapter<LockusersGuestsindomainAdapter.usersindomainHolder>() {

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomain, parent, false)
        return usersindomainHolder(cellForRow)
    }

    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {

        // Holders are recycled, so every property is reset first. Without this, a holder last used
        // for the dummy row would keep its visible edit field. A width of 1 px collapses the
        // field.
        holder.textWatcher?.let { holder.cellusername_new.removeTextChangedListener(it) }
        holder.cellselected.alpha = 0f
        holder.cellusername_new.isEnabled = false
        holder.cellusername_new.alpha = 0f
        holder.cellusername_new.layoutParams.width = 1
        holder.cellusername.alpha = 1f
        holder.cellusername.text = locklogarray[position].user


        // The dummy row swaps the label for the 500 px edit field and refills it with the text
        // saved earlier.
        if (locklogarray[position].user == "DUMMY.USER"){

            val preferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
            val username_dummy_user = preferences.getString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", "")

            holder.cellusername_new.alpha = 1f
            holder.cellusername.alpha = 0f
            holder.cellusername_new.isEnabled = true
            holder.cellusername_new.layoutParams.width = 500
            holder.cellusername_new.text = username_dummy_user

        }

        val usersharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)

        // Scans every preference. For user "ab.cd", dmfmgcode is "AB%2ECD", which matches the key
        // "com.gallanor.danalockde.UserAlias_AB%2ECD". The value becomes the label, and the last
        // match wins.
        for ((key,value) in usersharedPreferences.all) {
            if (key.contains("UserAlias_")) {

                val dmfmgcodeinsharedprefs = key.replace("com.gallanor.danalockde.UserAlias_", "")
                val dmfmgcode = locklogarray[position].user.replace(".","%2E").toUpperCase()

                if (dmfmgcode == dmfmgcodeinsharedprefs){
                    holder.cellusername.text = value.toString()
                }
            }
        }

        val preferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
        val user_selected = preferences.getString("com.gallanor.danalockde.nametoinvitetemp", "")

        // Only the row equal to the saved selection shows the check mark.
        if (user_selected == locklogarray[position].user){

            holder.cellselected.alpha = 1f

        }

        // commit writes synchronously before notifyDataSetChanged rebinds, so the rebind already
        // sees the new selection and hides the old mark. position is the value captured at bind
        // time.
        holder.itemView.setOnClickListener {

            val preferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
            val editor = preferences.edit()
            editor.putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].user)

            if (locklogarray[position].user == "DUMMY.USER"){
                editor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", holder.cellusername_new.text.toString())
            }

            editor.commit()
            notifyDataSetChanged()

        }

        // Repeats the row click, because the edit field receives taps on the dummy row itself.
        holder.cellusername_new.setOnClickListener {

            val preferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
            val editor = preferences.edit()
            editor.putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].user)

            if (locklogarray[position].user == "DUMMY.USER"){
                editor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", holder.cellusername_new.text.toString())
            }

            editor.commit()
            notifyDataSetChanged()

        }

        // Saves the dummy name after each change so rebinding does not lose it. For other rows the
        // editor commits with nothing written.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                val preferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
                val editor = preferences.edit()

                if (locklogarray[position].user == "DUMMY.USER"){
                    editor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", holder.cellusername_new.text.toString())
                }

                editor.commit()

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        holder.textWatcher = watcher
        holder.cellusername_new.addTextChangedListener(watcher)

    }

    /**
     * cellusername_new is looked up as an EditText but typed as TextView; only TextView members
     * are used on it.
     */
    class usersindomainHolder(v: View) : RecyclerView.ViewHolder(v){

        val cellusername: TextView = v.findViewById<TextView>(R.id.row_usersindomain_name)
        val cellselected: ImageView = v.findViewById<ImageView>(R.id.row_usersindomain_selected)
        val cellusername_new: TextView = v.findViewById<EditText>(R.id.row_usersindomain_name_new)
        var textWatcher: TextWatcher? = null

    }
}
