/*
 * Fills a RecyclerView with one row per lock serial number and decides, for each row, which icon
 * to show and what tapping does. It looks up each serial in static maps on InstallLock2Activity,
 * reading the key type, design ID, V3 device type and readiness or enrolment flags, so those maps
 * must be filled before rows are bound. Rows that can still be added get an identify icon and a
 * tappable serial. Taps send the local broadcasts INSTALLLOCK_IDENTIFY or INSTALLLOCK_ENROLL with
 * the serial under the extra "value". Rows that cannot be added are dimmed, and tapping them opens
 * an alert dialog instead.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.prirevel.keys.DLKey
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.installlock.InstallLock2Activity

/**
 * Row order is the order of rVLocks. The adapter keeps the caller's list rather than a copy, so
 * whoever changes the list must also call the adapter's notify methods.
 */
class InstallLock2Adapter(val rVLocks:ArrayList<String>) :  RecyclerView.Adapter<InstallLock2Adapter.InstallLock2Holder>() {

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself; the parent is
     * passed only so the layout params are resolved.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallLock2Holder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_installlock, parent, false)

        return InstallLock2Holder(itemView)
    }

    override fun getItemCount(): Int {
        return rVLocks.size
    }

    /**
     * Binding runs in three steps: clear the recycled holder, pick the type icon from the key
     * type, then wire the clicks from that type's enrolment flag.
     */
    override fun onBindViewHolder(holder: InstallLock2Holder, position: Int) {

        // The click listeners below capture sn, so each broadcast carries the serial that was
        // bound when the listener was set. Rebinding replaces the listeners.
        val sn = rVLocks[position]

        // reset all
        holder.celltypeicon.setImageDrawable(null)
        // Holders are recycled, so state from a previous serial, including click listeners, is
        // cleared first.
        holder.cellidentify.setImageDrawable(null)
        holder.cellidentify.setOnClickListener(null)
        holder.cellserial.setOnClickListener(null)
        holder.cellserial.text = sn
        // The dimmed branches set alpha to 0.5, so it is restored here before the holder is reused
        // for another serial.
        holder.cellserial.alpha = 1.0f

        // SET
        val keytype = InstallLock2Activity.mAllInstallableDevices_keytype[sn]

        // When the serial has no entry in the key-type map, the row shows only its serial at full
        // alpha, with no icons or clicks. A key type that is neither V2 nor V3 is dimmed and also
        // gets no clicks.
        if (keytype != null) {
            if (keytype == DLKey.DLKeyType.V2) {

                val designID = InstallLock2Activity.mAllInstallableDevices_designID[sn]
                if (designID != null) {
                    // Design IDs 9 and 10 share one icon. For any design ID other than 9 to 12, or
                    // a missing one, the type icon stays empty. For example, 12 gives
                    // instlock_umv2 and 13 gives nothing.
                    if (designID ==9 || designID ==10) {
                        holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_dav2))
                    }
                    else if (designID ==11) {
                        holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv1))
                    }
                    else if (designID ==12) {
                        holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv2))
                    }
                }

                // ENABLE FUNCTIONS ----------------------------------------------------------------------------------------------------
                val inclusionReady = InstallLock2Activity.mAllInstallableDevices_inclusionReady[sn]
                // Comparing with true handles the nullable Boolean. A serial that is missing from
                // the readiness map goes to the dimmed branch, just like false.
                if (inclusionReady == true) {
                    holder.cellidentify.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.icon_locatelock))
                    holder.cellidentify.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Identify device at clicked position
                            val localbr = Intent("INSTALLLOCK_IDENTIFY")
                            localbr.putExtra("value", sn)
                            LocalBroadcastManager.getInstance(holder.cellserial.context)
                                .sendBroadcast(localbr)
                        }
                    })
                    // In a selectable row, tapping the serial text starts enrolment, while tapping
                    // the locate icon only asks for identification.
                    holder.cellserial.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Enroll device at clicked position
                            val localbr = Intent("INSTALLLOCK_ENROLL")
                            localbr.putExtra("value", sn)
                            LocalBroadcastManager.getInstance(holder.cellserial.context)
                                .sendBroadcast(localbr)
                        }
                    })
                } else {
                    // lock is already included
                    holder.cellserial.alpha = 0.5f
                    holder.cellserial.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The dialog uses the row view's context, but its strings come from
                            // SoularCustomClass2.mContext. The positive button's listener does
                            // nothing, so the button only closes the dialog.
                            val mydialog = AlertDialog.Builder(holder.cellserial.context, R.style.CustomAlertDialog).create()
                            mydialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
                            mydialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.lockisincluded))
                            mydialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                SoularCustomClass2.mContext!!.resources.getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, which -> })
                            mydialog.show()
                        }
                    })
                }
            }
            else if (keytype == DLKey.DLKeyType.V3) {
                // V3


                // DEFINE ICON
                val deviceType = InstallLock2Activity.mAllInstallableDevices_V3deviceType[sn]
                // Device types are matched by substring, and "universalmodule" is checked first. A
                // null type, or one matching neither substring, gets the instlock_dav3 icon.
                if (deviceType != null && deviceType.contains("universalmodule")) {
                    holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv2))
                }
                else if (deviceType != null && deviceType.contains("danapad")) {
                    holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_pad))
                }
                else {
                    holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_dav3))
                }

                // ENABLE FUNCTIONS ----------------------------------------------------------------------------------------------------
               val v3isEnrolled = InstallLock2Activity.mAllInstallableDevices_isEnrolled[sn]
                // Unlike the V2 check, this one needs the flag to be exactly false. A serial that
                // is missing from the enrolment map, or is marked true, is dimmed and gets the
                // dialog.
                if (v3isEnrolled == false) {
                    holder.cellidentify.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.icon_locatelock))
                    holder.cellidentify.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Identify device at clicked position
                            val localbr = Intent("INSTALLLOCK_IDENTIFY")
                            localbr.putExtra("value", sn)
                            LocalBroadcastManager.getInstance(holder.cellserial.context)
                                .sendBroadcast(localbr)
                        }
                    })
                    holder.cellserial.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Enroll device at clicked position
                            val localbr = Intent("INSTALLLOCK_ENROLL")
                            localbr.putExtra("value", sn)
                            LocalBroadcastManager.getInstance(holder.cellserial.context)
                                .sendBroadcast(localbr)
                        }
                    })
                }
                else {
                    // lock is already enrolled
                    holder.cellserial.alpha = 0.5f
                    holder.cellserial.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val mydialog = AlertDialog.Builder(holder.cellserial.context, R.style.CustomAlertDialog).create()
                            mydialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
                            // This message differs from the one in the V2 branch: here it uses the
                            // includefailnotreset string rather than lockisincluded.
                            mydialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.includefailnotreset))
                            mydialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                SoularCustomClass2.mContext!!.resources.getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, which -> })
                            mydialog.show()
                        }
                    })
                }


            } else { holder.cellserial.alpha = 0.5f }

        }


    }

    /**
     * Looks up the three row views once each time a row is inflated, so binding does not repeat
     * the findViewById searches when holders are recycled.
     */
    class InstallLock2Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellserial = itemView.findViewById<TextView>(R.id.row_installlock_serial)
        val celltypeicon = itemView.findViewById<ImageView>(R.id.row_installlock_typeicon)
        val cellidentify = itemView.findViewById<ImageView>(R.id.row_installock_identify)
    }

}
