package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentCapturerActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentPDFViewerActivity
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.ui.view.status.StatusActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtherTrustedDocumentTest {
    private val server = Backend.start()
    private val token = server.createUser()
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /** Opens the step selector with a bill stage and taps it; the camera-or-file sheet shows. */
    private fun chooseSource(): StatusActivity {
        Frames.addCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val status = Host.stepSelector(token, "stage" to "OTHER_TRUSTED_DOCUMENT", "otdTitle" to "Utility bill", "category" to "bill")
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        return status
    }

    private fun sheetRow(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    private fun send(viewer: OtherTrustedDocumentPDFViewerActivity) {
        Host.click(viewer.findViewById(R.id.sendPdfButton))
        Backend.idleUntil { viewer.isFinishing || Host.latestDialog()?.isShowing == true }
    }

    @Test
    fun photosFromTheCameraAreSentAsOnePdf() {
        val status = chooseSource()
        Host.click(sheetRow(R.id.aliceOnboardingSelectCameraButton))
        val capturer = Host.next(status, OtherTrustedDocumentCapturerActivity::class.java).get()
        Host.idle()
        val shutter = Host.find(capturer.window.decorView) { it.contentDescription == "shutter" }!!
        repeat(2) {
            Frames.feed(capturer, Frames.stripes())
            Host.click(shutter)
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(2, capturer.findViewById<android.view.ViewGroup>(R.id.aliceAnimationBackground).childCount)
        val next = Host.find(capturer.window.decorView) { it is Button && it.text == "Continue" }!!
        Host.click(next)
        val viewer = Host.next(capturer, OtherTrustedDocumentPDFViewerActivity::class.java).get()
        send(viewer)
        assertTrue((shadowOf(viewer).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult")) is OnboardingCommandResult.Success)
        assertEquals("bill", user.otherTrustedDocuments.single().getString("name"))
        assertTrue(user.otherTrustedDocuments.single().getString("description").startsWith("2 pages"))
        Host.returnResult(viewer, capturer)
        Host.returnResult(capturer, status)
        Backend.idleUntil { status.findViewById<View>(R.id.button_start_onboarding).visibility == View.VISIBLE }
    }

    private fun chooseFile(status: StatusActivity, content: ByteArray): OtherTrustedDocumentPDFViewerActivity {
        Host.click(sheetRow(R.id.aliceOnboardingFileSelectButton))
        val picker = shadowOf(status).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File.createTempFile("chosen", ".pdf").apply { writeBytes(content) }
        shadowOf(status).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return Host.next(status, OtherTrustedDocumentPDFViewerActivity::class.java).get()
    }

    @Test
    fun aChosenPdfIsSentAndARefusedFileOffersRetry() {
        val status = chooseSource()
        val refused = chooseFile(status, "not a pdf".toByteArray())
        send(refused)
        val dialog = Host.latestDialog()!!
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertTrue(user.otherTrustedDocuments.isEmpty())

        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val viewer = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        send(viewer)
        assertEquals("bill", user.otherTrustedDocuments.single().getString("name"))
    }

    @Test
    fun cancelAndBackInThePreviewReturnCancel() {
        val status = chooseSource()
        val viewer = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        Host.click(viewer.findViewById<Button>(R.id.sendPdfButton).let { (it.parent as View).let { row -> Host.find(row) { v -> v is Button && v.text == "Cancel" } }!! })
        assertTrue(shadowOf(viewer).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") is OnboardingCommandResult.Cancel)
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val again = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        again.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertTrue(shadowOf(again).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") is OnboardingCommandResult.Cancel)
        assertTrue(user.otherTrustedDocuments.isEmpty())
    }
}
