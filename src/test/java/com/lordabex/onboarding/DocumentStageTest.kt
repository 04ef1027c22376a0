/*
 * Walks the document stage of the step selector. AliceActivity opens StatusActivity with one
 * stage, a click on its row opens IntermediateDocumentStageActivity, which creates a document on
 * the stub server, and each side card opens DocumentCapturerActivity. Sides are captured either
 * automatically from striped frames or by hand with the shutter and send button, after feedback
 * dialogs for dark frames. The server's records (accepted sides, completed flag) and the screens'
 * results and visibility show what happened. later moves the main looper's clock for the delayed
 * steps, such as the stage screen closing.
 */
package com.lordabex.onboarding

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.os.Looper
import android.view.View
import com.lordabex.onboarding.activities.document.DocumentCapturerActivity
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.mlkit.documentdetection.DocumentDetectorProcessor
import com.lordabex.onboarding.stubserver.OnboardingStubServer
import com.lordabex.onboarding.ui.view.status.StatusActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentStageTest {
    /**
     * server is a var because one test replaces it after stopping it. user always reads from the
     * current server.
     */
    private var server = Backend.start()
    private val token = server.createUser()
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /**
     * Runs everything due within the next seconds of looper time, without waiting in real time.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun stepSelector(stage: String): StatusActivity {
        Frames.addCamera()
        return Host.stepSelector(token, "stage" to stage, "issuingCountry" to "ESP")
    }

    private fun intermediate(status: StatusActivity): IntermediateDocumentStageActivity {
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val intermediate = Host.next(status, IntermediateDocumentStageActivity::class.java).get()
        // The stage screen creates its document on the server when it opens. The test waits for
        // that and for the progress bar to go before touching the cards.
        Backend.idleUntil { user.documents.isNotEmpty() }
        Backend.idleUntil { intermediate.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }
        return intermediate
    }

    /** Captures one side automatically and hands the capture screen's result back. */
    private fun captureSide(intermediate: IntermediateDocumentStageActivity, card: Int, side: String) {
        Host.click(intermediate.findViewById(card))
        val capturer = Host.next(intermediate, DocumentCapturerActivity::class.java).get()
        Host.idle()
        Backend.idleUntil(inRealTime = true) {
            if (!capturer.isFinishing) Frames.feed(capturer, Frames.stripes())
            // The wait ends only when the server marks the side accepted and the capturer has
            // finished. Frames are fed only while the capturer is still open.
            user.documents.values.first().accepted[side] == true && capturer.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capturer).resultCode)
        Host.returnResult(capturer, intermediate)
    }

    @Test
    fun anIdCardIsCapturedSideBySideAndTheStageShowsDone() {
        val status = stepSelector("ID_CARD")
        val intermediate = intermediate(status)
        // Host.texts reads visible views only, so a hidden back card would make this fail.
        assertTrue(Host.texts(intermediate.window.decorView).containsAll(listOf("ID card", "Front side", "Back side")))
        captureSide(intermediate, R.id.constraintLayout, "front")
        assertEquals(View.VISIBLE, intermediate.findViewById<View>(R.id.iv_front_side).visibility)
        captureSide(intermediate, R.id.constraintLayout3, "back")
        assertEquals(View.VISIBLE, intermediate.findViewById<View>(R.id.iv_back_side).visibility)
        // Two seconds of looper time pass before the stage screen is expected to have closed after
        // its last side.
        later(2)
        assertTrue(intermediate.isFinishing)
        Host.returnResult(intermediate, status)
        // Returning the stage's result lets the step selector update. Its start button showing and
        // the server's completed flag both mark the stage as done.
        Backend.idleUntil { status.findViewById<View>(R.id.button_start_onboarding).visibility == View.VISIBLE }
        assertTrue(user.documents.values.first().completed)
    }

    @Test
    fun aPassportHasOneSideAndASideAlreadyOnTheServerCountsAsAccepted() {
        val status = stepSelector("PASSPORT")
        val intermediate = intermediate(status)
        // The passport layout has no back card at all.
        assertEquals(null, intermediate.findViewById<View>(R.id.constraintLayout3))
        // Marking the front accepted before capture makes the server half of captureSide's
        // condition hold from the start. The capturer must still finish with RESULT_OK.
        user.documents.values.first().accepted["front"] = true
        captureSide(intermediate, R.id.constraintLayout, "front")
        later(2)
        assertTrue(intermediate.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(intermediate).resultCode)
    }

    /** Dark frames bring feedback alerts; the second one's "Manual capture" is taken. */
    private fun manualCapture(intermediate: IntermediateDocumentStageActivity): DocumentCapturerActivity {
        Host.click(intermediate.findViewById(R.id.constraintLayout))
        val capturer = Host.next(intermediate, DocumentCapturerActivity::class.java).get()
        Host.idle()
        fun alertAfterDarkFrames(): AlertDialog {
            Backend.idleUntil {
                // Frames of brightness 5 and 50 are fed until a dialog shows. The same loop finds
                // the first alert and, once that is dismissed, the second.
                Frames.feed(capturer, Frames.stripes(dark = 5, light = 50))
                Host.latestDialog()?.isShowing == true
            }
            return Host.latestDialog()!!
        }
        val first = alertAfterDarkFrames()
        assertTrue(Host.texts(first.window!!.decorView).contains("ID card: The photo is too dark or blurred"))
        // The first alert offers no manual capture because its negative button is hidden. The
        // second labels that button "Manual capture", and the test presses it.
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        Host.press(first, DialogInterface.BUTTON_POSITIVE)
        val second = alertAfterDarkFrames()
        assertEquals("Manual capture", second.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        Host.press(second, DialogInterface.BUTTON_NEGATIVE)
        return capturer
    }

    /** Takes [frame] with the shutter and sends it. */
    private fun shootAndSend(capturer: DocumentCapturerActivity, frame: ByteArray) {
        // The shutter is found by its content description among visible views.
        val shutter = Host.find(capturer.window.decorView) { it.contentDescription == "shutter" && it.visibility == View.VISIBLE }!!
        Host.click(shutter)
        Frames.feed(capturer, frame)
        // One second of looper time passes after the shot before the send button is expected to
        // show.
        later(1)
        val send = capturer.findViewById<View>(R.id.onboardingSendButton)
        assertEquals(View.VISIBLE, send.visibility)
        Host.click(send)
    }

    @Test
    fun rejectedFramesBringTheirFeedbackThenManualCaptureIsOffered() {
        val capturer = manualCapture(intermediate(stepSelector("ID_CARD")))
        shootAndSend(capturer, Frames.stripes())
        // Each round advances the looper by a second, so delayed steps after sending run before
        // the finish check.
        Backend.idleUntil { later(1); capturer.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(capturer).resultCode)
        assertEquals(true, user.documents.values.first().accepted["front"])
    }

    @Test
    fun aRefusedManualPhotoIsExplainedAndRetryReturnsToCapture() {
        val capturer = manualCapture(intermediate(stepSelector("ID_CARD")))
        // With both brightnesses at 128 the frame is flat grey with no stripes, and the capture is
        // refused with the "not the expected document" text.
        shootAndSend(capturer, Frames.stripes(dark = 128, light = 128))
        Backend.idleUntil { Host.latestDialog()?.isShowing == true }
        val refused = Host.latestDialog()!!
        assertTrue(Host.texts(refused.window!!.decorView).contains("ID card: This is not the expected document"))
        Host.press(refused, DialogInterface.BUTTON_POSITIVE)
        shootAndSend(capturer, Frames.stripes())
        Backend.idleUntil { later(1); capturer.isFinishing }
        assertEquals(true, user.documents.values.first().accepted["front"])
    }

    @Test
    fun aRecreatedSideScreenCreatesItsDocumentIfNoneWasMadeAndKeepsTheLoadedProperties() {
        val status = stepSelector("ID_CARD")
        // The server is stopped before the row is clicked, so the stage screen's document creation
        // fails and a dialog shows.
        server.stop()
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val screen = Host.next(status, IntermediateDocumentStageActivity::class.java)
        Backend.idleUntil { Host.latestDialog()?.isShowing == true }
        // A newly started server has no users, so the same token is registered directly.
        // Backend.start also points AliceUrl at the new server.
        server = Backend.start().also { it.users[token] = OnboardingStubServer.User(token) }
        // The first recreate, after the failure, must create the missing document. The second must
        // keep the loaded properties, so the front card starts capture with that document's id and
        // a front aspect ratio of 0.63, within 0.001.
        screen.recreate()
        Backend.idleUntil { user.documents.isNotEmpty() && screen.get().findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }
        screen.recreate()
        Host.click(screen.get().findViewById(R.id.constraintLayout))
        val capture = shadowOf(screen.get()).nextStartedActivityForResult.intent
        assertEquals(user.documents.keys.single(), capture.getStringExtra("documentId"))
        assertEquals(0.63f, capture.getParcelableExtra<DocumentProperties>("documentProperties")!!.frontAspectRatio, 0.001f)
    }

    @Test
    fun theModelDetectorStopsBeforeItsModelHasLoaded() {
        // Calling stop on a processor whose model has not yet loaded must return without throwing.
        DocumentDetectorProcessor(RuntimeEnvironment.getApplication()).stop()
    }
}
