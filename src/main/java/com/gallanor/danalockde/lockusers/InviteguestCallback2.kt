/*
 * Handles the server's answer to a guest invite sent from LockusersInviteActivity. On success it
 * registers the guest as a watch user on the lock whose serial is held in serial. A 401 hands off
 * to a token refresh, while a 422 or any other code ends in a message. A 200 either adds the watch
 * user directly or, when createLink is set, also shows a dialog that lets the user copy the invite
 * text or send it by SMS. The invite text is the smsinvite string, a redirect prefix chosen by
 * BuildConfig.partner, then the name, "&%20" and the password, and both dialog buttons close the
 * activity after acting.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.appredirect
import com.gallanor.danalockde.appredirect_bks
import com.gallanor.danalockde.appredirect_biffar
import com.gallanor.danalockde.appredirect_gerda
import com.gallanor.danalockde.appredirect_schueco
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * serial is a shared reference that is read only when a 200 arrives, so the value it holds at that
 * moment is used; it must then be a non-null String or the cast throws. name, password and
 * createLink belong to the invite being answered and go into the invite text.
 */
class InviteguestCallback2(
    val activity: LockusersInviteActivity,
    val name: String,
    val password: String,
    val createLink: Boolean,
    private val serial: Ref.ObjectRef<*>
) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        // Posted on every call to onResponse, including one with a null response, before the
        // status code is looked at, so it is queued whichever branch below is taken.
        activity.runOnUiThread(InviteGuestResponseRunnable(this, response))

        // A null response matches none of the codes below and falls through to the else branch,
        // whose toast then reads "inviteguest Error null".
        when {
            response?.code() == 401 -> {
                response.body()?.close()
                // The body is closed before the refresh starts; what happens once the new token
                // arrives is left to InviteGuestResultHandler.
                SDUhelperclass.getnewuseraccesstoken("inviteguest", InviteGuestResultHandler(this))
            }
            response?.code() == 422 -> { // Validation failed
                response.body()?.close()
                // The validation failure is reported through InviteGuestNotFoundRunnable on the UI
                // thread, and no retry is made.
                activity.runOnUiThread(InviteGuestNotFoundRunnable(this))
            }
            response?.code() == 200 -> {
                // The body is read to its end only so the response is consumed; OkHttp's string()
                // also closes it. Its content is not used.
                response.body()?.string()
                activity.runOnUiThread {
                    if (createLink) {
                        // When a link is wanted, the watch user is added with false as the third
                        // argument, and the activity stays open until a dialog button is pressed.
                        activity.addorremovewatchuser(
                            serial.element as String, name, false
                        )

                        val builder = AlertDialog.Builder(
                            activity,
                            R.style.CustomAlertDialog
                        )
                        // The dialog is created first and then given its title, message and
                        // buttons, so the builder carries none of them. It has no cancel listener,
                        // so dismissing it without pressing a button leaves the activity open.
                        val dialog = builder.create()
                        dialog.setTitle(activity.resources.getString(R.string.guestlinkcreated))
                        dialog.setMessage(activity.resources.getString(R.string.guestlinkcreatedlong))
                        // Copies the invite text to the clipboard and then closes the activity,
                        // with no confirmation shown.
                        dialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            activity.resources.getString(R.string.copytoclipboard),
                            DialogInterface.OnClickListener { dialogInterface, i ->

                                @Suppress("DEPRECATION")
                                val clipboard =
                                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The partner checks run in order and stop at the first match, and
                                // any partner value not named here gets the plain appredirect
                                // prefix. The text is smsinvite, a space, the prefix, then name +
                                // "&%20" + password, so name "g1" and password "p1" make it end in
                                // "g1&%20p1".
                                val clip: ClipData = ClipData.newPlainText(
                                    "label", when {
                                        (BuildConfig.partner.equals("schueco")) -> {
                                            activity.getString(R.string.smsinvite) + " " +
                                                    appredirect_schueco + name + "&%20" + password
                                        }
                                        (BuildConfig.partner.equals("gerdalock")) -> {
                                            activity.getString(R.string.smsinvite) + " " +
                                                    appredirect_gerda + name + "&%20" + password
                                        }
                                        (BuildConfig.partner.equals("biffar")) -> {
                                            activity.getString(R.string.smsinvite) + " " +
                                                    appredirect_biffar + name + "&%20" + password
                                        }
                                        (BuildConfig.partner.equals("bks")) -> {
                                            activity.getString(R.string.smsinvite) + " " +
                                                    appredirect_bks + name + "&%20" + password
                                        }
                                        else -> {
                                            activity.getString(R.string.smsinvite) + " " +
                                                    appredirect + name + "&%20" + password
                                        }
                                    }
                                )
                                clipboard.setPrimaryClip(clip)
                                activity.finish()
                            })
                        dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            activity.resources.getString(R.string.sendsms),
                            DialogInterface.OnClickListener { dialog, which ->
                                if (Build.VERSION.SDK_INT < 26) {
                                    // Below API 26 the SMS app is reached through a VIEW intent
                                    // with the SMS MIME type set below, and the text goes in the
                                    // "sms_body" extra.
                                    val sendIntent =
                                        Intent("android.intent.action.VIEW")
                                    when {
                                        (BuildConfig.partner.equals("schueco")) -> {
                                            sendIntent.putExtra(
                                                "sms_body",
                                                activity.getString(R.string.smsinvite) + " " +
                                                        appredirect_schueco + name + "&%20" + password
                                            )
                                        }
                                        (BuildConfig.partner.equals("gerdalock")) -> {
                                            sendIntent.putExtra(
                                                "sms_body",
                                                activity.getString(R.string.smsinvite) + " " +
                                                        appredirect_gerda + name + "&%20" + password
                                            )
                                        }
                                        (BuildConfig.partner.equals("biffar")) -> {
                                            sendIntent.putExtra(
                                                "sms_body",
                                                activity.getString(R.string.smsinvite) + " " +
                                                        appredirect_biffar + name + "&%20" + password
                                            )
                                        }
                                        (BuildConfig.partner.equals("bks")) -> {
                                            sendIntent.putExtra(
                                                "sms_body",
                                                activity.getString(R.string.smsinvite) + " " +
                                                        appredirect_bks + name + "&%20" + password
                                            )
                                        }
                                        else -> {
                                            sendIntent.putExtra(
                                                "sms_body",
                                                activity.getString(R.string.smsinvite) + " " +
                                                        appredirect + name + "&%20" + password
                                            )
                                        }
                                    }
                                    // On this path it is the MIME type, not a data URI, that
                                    // selects an SMS app.
                                    sendIntent.type = "vnd.android-dir/mms-sms"
                                    activity.startActivity(sendIntent)
                                } else {
                                    // From API 26 a SENDTO intent with an smsto: URI that names no
                                    // number is used instead, so the recipient is chosen in the
                                    // SMS app.
                                    val sendIntent =
                                        Intent("android.intent.action.SENDTO").apply {
                                        data = Uri.parse("smsto:")  // This ensures only SMS apps respond
                                        // Uses the same partner choice and text as the clipboard
                                        // button, put into "sms_body".
                                        when {
                                            (BuildConfig.partner.equals("schueco")) -> {
                                                putExtra(
                                                    "sms_body",
                                                    activity.getString(R.string.smsinvite) + " " +
                                                            appredirect_schueco + name + "&%20" + password
                                                )
                                            }
                                            (BuildConfig.partner.equals("gerdalock")) -> {
                                                putExtra(
                                                    "sms_body",
                                                    activity.getString(R.string.smsinvite) + " " +
                                                            appredirect_gerda + name + "&%20" + password
                                                )
                                            }
                                            (BuildConfig.partner.equals("biffar")) -> {
                                                putExtra(
                                                    "sms_body",
                                                    activity.getString(R.string.smsinvite) + " " +
                                                            appredirect_biffar + name + "&%20" + password
                                                )
                                            }
                                            (BuildConfig.partner.equals("bks")) -> {
                                                putExtra(
                                                    "sms_body",
                                                    activity.getString(R.string.smsinvite) + " " +
                                                            appredirect_bks + name + "&%20" + password
                                                )
                                            }
                                            else -> {
                                                putExtra(
                                                    "sms_body",
                                                    activity.getString(R.string.smsinvite) + " " +
                                                            appredirect + name + "&%20" + password
                                                )
                                            }
                                        }

                                    }

                                    activity.startActivity(sendIntent)
                                }
                                // Runs after startActivity on both API paths, so the invite screen
                                // closes as soon as the SMS app is opened.
                                activity.finish()
                            })
                        // Shown from the UI thread, since the whole 200 branch runs inside
                        // runOnUiThread.
                        dialog.show()
                    } else {
                        // Without a link, the watch user is added with true as the third argument
                        // and no dialog is shown.
                        activity.addorremovewatchuser(
                            serial.element as String,
                            name,
                            true
                        )
                    }
                }
            }
            else -> {
                // Any other code only shows its number in a toast; the body is closed without
                // being read.
                response?.body()?.close()
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "inviteguest Error " + response?.code(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        // hideloading is called directly here, while only the toast below is posted to the UI
        // thread; the network error message is shown as it is.
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "inviteguest Error " + e?.message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
