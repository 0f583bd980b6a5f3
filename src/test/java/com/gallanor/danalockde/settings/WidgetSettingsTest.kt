/*
 * Checks that choosing a lock for the widget's first place reaches both the stored preference and
 * a widget already on the home screen. The widget is created before login, so it exists when the
 * choice is saved. The settings screen is opened without waiting for a BLE load.
 */
package com.gallanor.danalockde.settings

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.PelratroAppWidget
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The lock chosen for the home-screen widget's first place; the placed widget shows it. */
@RunWith(AppTestRunner::class)
class WidgetSettingsTest {

    @Test
    fun choosesTheWidgetsLock() {
        val user = "widgetsettings1@example.com"
        val serial = "9b:61:86:d5:a9:01"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:A9:01")
        val app = RuntimeEnvironment.getApplication()
        // the user has the app's widget on the home screen
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(PelratroAppWidget::class.java, R.layout.pelratro_app_widget)
        val settings = SettingsPath.openSettings(SettingsPath.keychain(user, lock), serial)

        // visit taps the widget row, runs the block on the widget screen and returns only after
        // that screen finishes; the add button fills place 1 with the lock's name.
        SettingsPath.visit(settings, LocksettingsWidget::class.java, { SettingsPath.tapRow(settings.get(), "widget") }) {
            it.findViewById<View>(R.id.btn_widget_add1).performClick()
            assertEquals("Front door", it.findViewById<TextView>(R.id.txt_widget_pos1).text.toString())
            it.findViewById<View>(R.id.btn_back_locksettings_widget).performClick()
        }
        // Runs what is still queued on the main looper before the preference and the widget are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // The serial is stored upper-cased: 9b:61:86:d5:a9:01 is kept as 9B:61:86:D5:A9:01.
        assertEquals(serial.toUpperCase(), app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.appwidgetlock1", null))
        assertEquals("Front door", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.txt_lockname1).text.toString())
    }
}
