/*
 * Checks the app's resources and manifest under Robolectric. One test inflates every layout file
 * found in the source tree. The other loads each activity, service, receiver and the application
 * class that the manifest names, and checks each against the base type it must extend. Both tests
 * gather every failure into a list before asserting, so a single run reports all broken layouts or
 * components together.
 */
package com.gallanor.danalockde.resources

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RemoteViews
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The manifest and the resources: each screen's layout inflates, each component the manifest names exists. */
@RunWith(AppTestRunner::class)
class ResourcesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyLayoutInflates() {
        // Inflating through a wrapper that carries the app theme lets layouts that refer to theme
        // attributes resolve them.
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        // Names are read from the layout directory relative to the working directory, so the test
        // must run from the module root. The .xml suffix is dropped so each name matches its
        // R.layout field.
        val files = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        // This floor on the count makes a missing or wrong directory fail, instead of passing with
        // nothing checked.
        assertTrue(files.size > 60)
        val failures = mutableListOf<String>()
        for (name in files) {
            // The generated id is found by reflection, outside the try block. A layout file with
            // no matching field therefore throws here and fails the test at once, instead of being
            // collected.
            val id = R.layout::class.java.getField(name).getInt(null)
            try {
                if (name == "pelratro_app_widget") {
                    // the home screen inflates it through RemoteViews, which allows only @RemoteView classes
                    assertNotNull(RemoteViews(app.packageName, id).apply(app, FrameLayout(app)))
                } else {
                    assertNotNull(LayoutInflater.from(themed).inflate(id, FrameLayout(themed), false))
                }
            } catch (e: Exception) {
                // Each failure is recorded with its layout name and the run continues, so later
                // layouts are still checked.
                failures += "$name: $e"
            }
        }
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }

    @Test
    fun manifestComponentsResolve() {
        val info = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS)
        // Each component name is paired with the base type it must extend. The application class
        // is added as one more pair.
        val kinds = info.activities!!.map { it.name to Activity::class.java } +
            info.services!!.map { it.name to Service::class.java } +
            info.receivers!!.map { it.name to BroadcastReceiver::class.java } +
            listOf(info.applicationInfo!!.className to Application::class.java)
        // As with layouts, this floor catches a manifest read that returns far fewer components
        // than expected.
        assertTrue(kinds.size > 55)
        // A class that cannot be loaded makes runCatching fail, and getOrDefault(false) then
        // counts it as wrong, just like a class of the wrong type.
        val wrong = kinds.filter { (name, kind) ->
            !runCatching { kind.isAssignableFrom(Class.forName(name)) }.getOrDefault(false)
        }
        assertEquals(wrong.joinToString { it.first }, 0, wrong.size)
    }
}
