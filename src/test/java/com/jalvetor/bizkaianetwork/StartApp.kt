/*
 * Drives the app from Splash through each screen it opens until one settles, then dumps that
 * screen as text and as an image. The work is split between the loop in start and the recursive
 * text walk in textos. The backend's port comes from the stub.port system property, or 8080 when
 * that is unset.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host (not a test; README: `mvn test -Dtest=StartApp`):
 * starts the stand-in backend, launches Splash, lets the looper run and follows the screens it
 * opens, then prints the screen reached with its texts and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test fun start() {
        System.setProperty("api_url", StubServer.start(Integer.getInteger("stub.port", 8080)))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.jalvetor.bizkaianetwork.firebaseinitprovider")
        var activity: Activity = Robolectric.buildActivity(Splash::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        // Each pass runs 100 ms of looper time, and any Intent started meanwhile is opened as the
        // new current activity. The loop stops once an activity that is neither finishing nor
        // Splash starts nothing, or after 15 s of wall time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val clase = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(clase, next).setup().get()
            } else if (activity.isFinishing.not() && activity !is Splash) break
            Thread.sleep(20)
        }
        // One more second of looper time runs the final screen's pending work before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen: " + activity.javaClass.simpleName)
        textos(activity.window.decorView).forEach { println("  " + it) }
        val root = activity.window.decorView
        // coerceAtLeast(1) stops createBitmap from rejecting a zero size when the decor view was
        // never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // A blank text falls back to the hint in brackets, so an empty field hinted Email gives
        // [Email]; blank both ways gives nothing.
        v is TextView -> listOfNotNull((v.text?.toString() ?: "").ifBlank { v.hint?.toString()?.let { "[$it]" } }?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
}
