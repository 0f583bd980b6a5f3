/*
 * Drives a home-screen widget that shows up to three chosen locks and lets the user send a lock or
 * unlock command to each one. onUpdate reads the chosen device ids from the "myprefs" shared
 * preferences, decrypts the stored user key list to find a display alias for each id, and wires
 * each slot's two buttons to broadcasts sent back to this same provider. onReceive turns those
 * broadcasts into a command intent for WidgetService and shows a connecting message on every
 * instance of the widget. A later "WIDGET_DONE" broadcast replaces that message with a result text
 * and hides it again after a delay. The action strings in the fields are the contract between the
 * PendingIntents built in onUpdate and the branches in onReceive.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.RemoteViews

import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key

import org.json.JSONException
import org.json.JSONObject

/**
 * Provider for the pelratro_app_widget layout; it keeps no state of its own between callbacks, so
 * each callback rebuilds what it needs from shared preferences.
 */
class PelratroAppWidget : AppWidgetProvider() {

    /**
     * The six action strings must match exactly between the intents built in onUpdate and the
     * case-sensitive comparisons in onReceive; renaming one on only one side leaves that button
     * doing nothing.
     */
    var CLICK_ACTION_UNLOCK1 = "CLICKED_UNLOCK1"
    var CLICK_ACTION_LOCK1 = "CLICKED_LOCK1"
    var CLICK_ACTION_UNLOCK2 = "CLICKED_UNLOCK2"
    var CLICK_ACTION_LOCK2 = "CLICKED_LOCK2"
    var CLICK_ACTION_UNLOCK3 = "CLICKED_UNLOCK3"
    var CLICK_ACTION_LOCK3 = "CLICKED_LOCK3"

    /**
     * For each widget id, builds a full view from scratch: slot 1 always shows some text (an
     * alias, the raw id or "no lock"), and slots 2 and 3 are collapsed when unset.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {

            // A new RemoteViews is created for each id and sent whole, so every property the
            // widget depends on has to be set again in each pass.
            val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)

            // Clears any status message left visible by onReceive, since a full update replaces
            // the whole view.
            views.setViewVisibility(R.id.widget_loading, View.INVISIBLE)

            // Same private preferences file that onReceive reads; "appwidgetlock1" to
            // "appwidgetlock3" hold the device id chosen for each slot, and an empty string means
            // the slot is unset.
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            val widgetLock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1", "")
            // The alias lookup below is repeated almost line for line in slots 2 and 3 with their
            // own preference key and view ids, so a change to how aliases are resolved must be
            // made in all three copies.
            if(widgetLock1.length>0) { //we have a lock so display that
                var alias:String?=null
                val allkeys = mutableListOf<DLKey>()
                // Holds the encrypted key list in the string form that CipherTextIvMac parses;
                // when it is empty, allkeys stays empty and the slot falls back to showing the raw
                // device id.
                val userkeys = prefs.getString("com.gallanor.danalockde.userkeys", "")
                if(userkeys.length>0) {
                    // The key string is assembled from the dana_blue resource: reverse it, drop
                    // its first five characters, take the next five as keypart2 and keep the rest;
                    // the result is the fixed prefix, then keypart2 reversed, then that rest. The
                    // resource must hold at least ten characters, or a removeRange call throws.
                    var keyTemp = context.resources.getString(R.string.dana_blue)
                    keyTemp = keyTemp.reversed()
                    keyTemp = keyTemp.removeRange(0,5)
                    val keypart2 = keyTemp.removeRange(5,keyTemp.length)
                    keyTemp = keyTemp.removeRange(0,5)
                    var key2 = "LnzPr"
                    key2 += keypart2.reversed()
                    key2 += keyTemp
                    // The assembled string yields the SecretKeys that decryptString uses to check
                    // and decrypt the stored blob; it has to give the same keys the blob was
                    // encrypted with.
                    val secretkeys = AesCbcWithIntegrity.keys(key2)
                    val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), secretkeys)
                    val keacircs = mutableListOf<DLKey>()
                    // The two parses are in separate try blocks: a JSONException from a missing
                    // "PLCIRS" or "keys" array is logged without stopping the other, so keacircs
                    // holds whatever parsed, possibly entries of both formats.
                    try {
                        keacircs.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(plainText).getJSONArray("PLCIRS")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keacircs.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(plainText).getJSONArray("keys")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    // Entries whose deviceId is "BLOCKEDLOCK" in any letter case are dropped here,
                    // so they can never supply an alias.
                    for(k in keacircs) {
                        if(k.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            allkeys.add(k)
                        }
                    }
                }
                // Ids are compared after uppercasing both sides, so a stored "ab12" matches a key
                // with deviceId "AB12"; the loop does not stop at a match, so when several keys
                // share an id the last one's alias is shown.
                for (k in allkeys) {
                    if (widgetLock1.toUpperCase() == k.deviceId.toUpperCase()) {
                        alias = k.alias
                    }
                }
                if(alias != null) {
                    views.setTextViewText(R.id.txt_lockname1, alias)
                } else {
                    views.setTextViewText(R.id.txt_lockname1, widgetLock1)
                }


                // Each PendingIntent targets this provider with its own action; because the
                // actions differ, the six intents remain distinct even though all use request code
                // 0.
                val unlock1Intent = Intent(context, PelratroAppWidget::class.java)
                unlock1Intent.action = CLICK_ACTION_UNLOCK1
                val unlock1PendingIntent = PendingIntent.getBroadcast(context, 0, unlock1Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_unlock1, unlock1PendingIntent)

                val lock1Intent = Intent(context, PelratroAppWidget::class.java)
                lock1Intent.action = CLICK_ACTION_LOCK1
                val lock1PendingIntent = PendingIntent.getBroadcast(context, 0, lock1Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_lock1, lock1PendingIntent)
            }
            else {
                // Slot 1 is never hidden; without a chosen lock it shows placeholder text and its
                // buttons get no click intent in this pass.
                views.setTextViewText(R.id.txt_lockname1, "no lock")
            }


            val widgetLock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2", "")
            if(widgetLock2.length>0) { //we have a lock so display that
                // Made visible explicitly because an earlier update may have set these views to
                // GONE.
                views.setViewVisibility(R.id.ll_widget_lock2, View.VISIBLE)
                views.setViewVisibility(R.id.txt_lockname2, View.VISIBLE)
                var alias:String?=null
                val allkeys = mutableListOf<DLKey>()
                // Same decryption and filtering as in slot 1, repeated for this slot's lookup.
                val userkeys = prefs.getString("com.gallanor.danalockde.userkeys", "")
                if(userkeys.length>0) {
                    var keyTemp = context.resources.getString(R.string.dana_blue)
                    keyTemp = keyTemp.reversed()
                    keyTemp = keyTemp.removeRange(0,5)
                    val keypart2 = keyTemp.removeRange(5,keyTemp.length)
                    keyTemp = keyTemp.removeRange(0,5)
                    var key2 = "LnzPr"
                    key2 += keypart2.reversed()
                    key2 += keyTemp
                    val secretkeys = AesCbcWithIntegrity.keys(key2)
                    val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), secretkeys)
                    val keacircs = mutableListOf<DLKey>()
                    try {
                        keacircs.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(plainText).getJSONArray("PLCIRS")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keacircs.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(plainText).getJSONArray("keys")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    for(k in keacircs) {
                        if(k.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            allkeys.add(k)
                        }
                    }
                }
                for (k in allkeys) {
                    // Same case-insensitive match as slot 1; the last matching key wins.
                    if (widgetLock2.toUpperCase() == k.deviceId.toUpperCase()) {
                        alias = k.alias
                    }
                }
                if(alias != null) {
                    views.setTextViewText(R.id.txt_lockname2, alias)
                } else {
                    views.setTextViewText(R.id.txt_lockname2, widgetLock2)
                }

                val unlock2Intent = Intent(context, PelratroAppWidget::class.java)
                unlock2Intent.action = CLICK_ACTION_UNLOCK2
                val unlock2PendingIntent = PendingIntent.getBroadcast(context, 0, unlock2Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_unlock2, unlock2PendingIntent)

                val lock2Intent = Intent(context, PelratroAppWidget::class.java)
                lock2Intent.action = CLICK_ACTION_LOCK2
                val lock2PendingIntent = PendingIntent.getBroadcast(context, 0, lock2Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_lock2, lock2PendingIntent)
                // Pushes the views before slot 3 is filled in; the updateAppWidget call at the end
                // of the loop then sends the complete state.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
            else {
                // GONE rather than INVISIBLE, so the unused row takes no space in the layout.
                views.setViewVisibility(R.id.ll_widget_lock2, View.GONE)
                views.setViewVisibility(R.id.txt_lockname2, View.GONE)
            }


            val widgetLock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3", "")
            if(widgetLock3.length>0) { //we have a lock so display that
                // Same pattern as slot 2, using the third preference key and view ids.
                views.setViewVisibility(R.id.ll_widget_lock3, View.VISIBLE)
                views.setViewVisibility(R.id.txt_lockname3, View.VISIBLE)
                var alias:String?=null
                val allkeys = mutableListOf<DLKey>()
                val userkeys = prefs.getString("com.gallanor.danalockde.userkeys", "")
                if(userkeys.length>0) {
                    var keyTemp = context.resources.getString(R.string.dana_blue)
                    keyTemp = keyTemp.reversed()
                    keyTemp = keyTemp.removeRange(0,5)
                    val keypart2 = keyTemp.removeRange(5,keyTemp.length)
                    keyTemp = keyTemp.removeRange(0,5)
                    var key2 = "LnzPr"
                    key2 += keypart2.reversed()
                    key2 += keyTemp
                    val secretkeys = AesCbcWithIntegrity.keys(key2)
                    val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), secretkeys)
                    val keacircs = mutableListOf<DLKey>()
                    try {
                        keacircs.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(plainText).getJSONArray("PLCIRS")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keacircs.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(plainText).getJSONArray("keys")))
                    } catch (e:JSONException) {
                        e.printStackTrace()
                    }
                    for(k in keacircs) {
                        if(k.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            allkeys.add(k)
                        }
                    }
                }
                for (k in allkeys) {
                    // Same case-insensitive match; the last matching key wins.
                    if (widgetLock3.toUpperCase() == k.deviceId.toUpperCase()) {
                        alias = k.alias
                    }
                }
                if(alias != null) {
                    views.setTextViewText(R.id.txt_lockname3, alias)
                } else {
                    views.setTextViewText(R.id.txt_lockname3, widgetLock3)
                }

                val unlock3Intent = Intent(context, PelratroAppWidget::class.java)
                unlock3Intent.action = CLICK_ACTION_UNLOCK3
                val unlock3PendingIntent = PendingIntent.getBroadcast(context, 0, unlock3Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_unlock3, unlock3PendingIntent)

                val lock3Intent = Intent(context, PelratroAppWidget::class.java)
                lock3Intent.action = CLICK_ACTION_LOCK3
                val lock3PendingIntent = PendingIntent.getBroadcast(context, 0, lock3Intent, 0)
                views.setOnClickPendingIntent(R.id.btn_widget_lock3, lock3PendingIntent)
            }
            else {
                // Collapses slot 3 when no lock is chosen for it.
                views.setViewVisibility(R.id.ll_widget_lock3, View.GONE)
                views.setViewVisibility(R.id.txt_lockname3, View.GONE)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Nothing is set up when the first instance is added; everything the widget shows comes from
     * shared preferences.
     */
    override fun onEnabled(context: Context) {
    }

    /**
     * Nothing to clean up when the last instance is removed.
     */
    override fun onDisabled(context: Context) {
    }

    /**
     * Scans the running-service list and returns true when a service's class name equals the fully
     * qualified name of serviceClass.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * super.onReceive runs first so AppWidgetProvider still dispatches the standard widget
     * broadcasts to onUpdate; the custom actions are then tested in three chains, one per slot,
     * and each action string can match only one branch.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent?.action.equals(CLICK_ACTION_UNLOCK1, ignoreCase = false)) {
            // The click branches need a context to read preferences and start the service, so a
            // null one fails at once.
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            // The lock id is read again at click time rather than carried in the intent, so the
            // command goes to whichever id is currently stored for the slot; if the slot has been
            // cleared since the last update, the click does nothing.
            val lock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1", "")
            if (lock1.length > 0) {
                // WidgetService receives the uppercased device id under "lock" and the command
                // under "command", either "UNLOCK" or "LOCK".
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock",lock1.toUpperCase())
                blueserviceIntent.putExtra("command", "UNLOCK")
                // From Android O (API 26) a service started from the background must go through
                // startForegroundService, and that service must then call startForeground soon
                // after starting or the system stops it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                // Only the status text and its visibility are set on this fresh RemoteViews;
                // partiallyUpdateAppWidget merges them into every instance of this provider,
                // keeping the lock names and click intents set by onUpdate.
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        } else if (intent?.action.equals(CLICK_ACTION_LOCK1, ignoreCase = false)) {
            // Same flow as the unlock branch above, differing only in the command sent.
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val lock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1", "")
            if (lock1.length > 0) {
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock", lock1.toUpperCase())
                // The only difference from the unlock branch: the service is asked to lock.
                blueserviceIntent.putExtra("command", "LOCK")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        // Slot 2 chain: it reads "appwidgetlock2" but otherwise follows the slot 1 branches step
        // for step.
        if (intent?.action.equals(CLICK_ACTION_UNLOCK2, ignoreCase = false)) {
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val lock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2", "")
            // An empty id means slot 2 has no lock chosen, so the click is ignored.
            if (lock2.length > 0) {
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock",lock2.toUpperCase())
                blueserviceIntent.putExtra("command", "UNLOCK")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        } else if (intent?.action.equals(CLICK_ACTION_LOCK2, ignoreCase = false)) {
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val lock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2", "")
            if (lock2.length > 0) {
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock", lock2.toUpperCase())
                blueserviceIntent.putExtra("command", "LOCK")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        // Slot 3 chain, reading "appwidgetlock3"; "WIDGET_DONE" is tested in the else of this
        // chain, which any action other than the two slot 3 ones reaches.
        if (intent?.action.equals(CLICK_ACTION_UNLOCK3, ignoreCase = false)) {
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val lock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3", "")
            // An empty id means slot 3 has no lock chosen, so the click is ignored.
            if (lock3.length > 0) {
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock",lock3.toUpperCase())
                blueserviceIntent.putExtra("command", "UNLOCK")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        } else if (intent?.action.equals(CLICK_ACTION_LOCK3, ignoreCase = false)) {
            if (context == null) throw NullPointerException()
            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val lock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3", "")
            if (lock3.length > 0) {
                val blueserviceIntent = Intent(context, WidgetService::class.java)
                blueserviceIntent.putExtra("lock", lock3.toUpperCase())
                blueserviceIntent.putExtra("command", "LOCK")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(blueserviceIntent)
                } else {
                    context.startForegroundService(blueserviceIntent)
                }
                val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading, context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        else if (intent?.action.equals("WIDGET_DONE", ignoreCase = false)) {
            // The result text is expected under "msg"; this branch does not make the status view
            // visible itself and relies on the click branch having already done so.
            val msg = intent?.getStringExtra("msg")
            // Only the text is changed here, so the partial update leaves the other views and
            // click intents as they are.
            val views = RemoteViews(context?.packageName, R.layout.pelratro_app_widget)
            views.setTextViewText(R.id.widget_loading, msg)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            // Hide the status message again after five seconds
            Handler().postDelayed({
                // The delayed task reuses the same views object, which still carries the msg text,
                // and adds the INVISIBLE state before applying it to every instance again; a full
                // onUpdate before the delay ends also hides the message.
                views.setViewVisibility(R.id.widget_loading, View.INVISIBLE)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }, 5000)
        }
    }
}
