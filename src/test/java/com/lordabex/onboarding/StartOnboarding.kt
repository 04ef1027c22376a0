/*
 * Runs the whole start of the flow on Robolectric with real drawing: a stub server, a user token,
 * four configured stages and forced order. It waits for the step selector to show its stage list,
 * prints the visible texts and writes the rendered screen to a PNG. It asserts nothing and serves
 * to show the first screen as a user would see it.
 */
package com.lordabex.onboarding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.lordabex.onboarding.ui.view.status.StatusActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stub server, a user made on it, and AliceActivity started as the React
 * Native side starts it. Prints what the step selector shows and saves it to target/step-selector.png.
 * Run with: mvn test -Dtest=StartOnboarding
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartOnboarding {
    @Test
    fun start() {
        val server = Backend.start()
        val token = server.createUser()
        println("Stub server on ${server.url}, user token $token")
        // Each stage is a map in the same shape that the React Native side hands over.
        val stages = arrayListOf(
            hashMapOf<String, Any?>("stage" to "SELFIE"),
            hashMapOf<String, Any?>("stage" to "ID_CARD", "issuingCountry" to "SELECT"),
            hashMapOf<String, Any?>("stage" to "PASSPORT"),
            hashMapOf<String, Any?>("stage" to "OTHER_TRUSTED_DOCUMENT", "otdTitle" to "Utility bill", "category" to "bill")
        )
        // With forceStagesOrder true, only the first stage is open and the later ones wait their
        // turn.
        val alice = Host.startAlice(token, hashMapOf("stages" to stages, "forceStagesOrder" to true))
        val status = Host.next(alice.get(), StatusActivity::class.java).get()
        // The stage list becomes visible only once the server's answer has arrived.
        Backend.idleUntil { status.findViewById<View>(R.id.onboarding_stages).visibility == View.VISIBLE }
        // A last idle lets layout settle so the decor view has its final size before drawing.
        Host.idle()
        val root = status.window.decorView
        println("The screen shows: " + Host.texts(root).filter { it.isNotBlank() }.joinToString(" | "))
        // The qualifiers set a 411 by 891 dp screen at xxhdpi, three pixels per dp. The bitmap
        // takes the decor view's own pixel size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality of 100
        // has no effect.
        File("target/step-selector.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/step-selector.png")
        // The server is stopped here because no @After does it in this class.
        server.stop()
    }
}
