package com.ellarel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView
import com.ellarel.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see the README): brings up the server stand-in, launches the app as the
 * launcher does and prints what its screen shows. Not part of the ordinary test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        freshStart()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() runs create, start and resume; the launcher intent makes this the launch the
        // user gets.
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The sites list loads off the main thread, so the screen is printed only once it has
        // rows.
        idleUntil { (activity.findViewById<ListView>(R.id.login_sites).adapter?.count ?: 0) > 0 }
        val root = activity.window.decorView
        println("=== The app's screen, top to bottom ===")
        visibleTexts(root).forEach { println(it) }
        try {
            // createBitmap throws on a zero width or height; the catch covers that as well as
            // missing native graphics.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 is ignored.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Saved a picture of the screen in target/start-screen.png ===")
        } catch (e: Throwable) {
            println("=== No picture: native graphics are not available here (${e.message}) ===")
        }
    }
}
