/*
 * Checks that the app starts on LoginActivity and that this screen renders. The test resolves the
 * launcher class from the package's launch intent and runs it through its full lifecycle under
 * AppTestRunner, so any server calls go to the stub server. It then lays out and draws the decor
 * view into a bitmap and writes it as a PNG, and a non-empty file is the final check.
 */
package com.gallanor.danalockde

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The program's start (the README's start command): the launcher activity the manifest names, started as
 * Android would start it, against the server replacement; the screen is written to target/screenshots.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @Test
    fun launcherShowsLoginScreen() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; if the manifest names none,
        // the !! fails the test at this point.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // The class is loaded by the name in the intent, so pointing the manifest's launcher at
        // another activity makes this assertion fail.
        assertEquals(LoginActivity::class.java, launcher)
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs the tasks the activity posted during setup, so the view tree has settled before it
        // is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // EXACTLY specs at the width and height the view already has after setup, so measuring and
        // layout keep that size and the bitmap below matches it.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The screenshot.dir system property, when set, replaces the default directory; the file
        // is named after the activity class, so this run writes LoginActivity.png.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "${launcher.simpleName}.png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        assertTrue(out.length() > 0)
    }
}
