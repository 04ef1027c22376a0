/*
 * Runs the other-trusted-document stage end to end on Robolectric. The step selector opens a sheet
 * offering camera or file, the chosen source leads to a PDF viewer, and that viewer's send button
 * uploads to the stub server. Each outcome travels back through the activities' result intents.
 * chooseSource() has to come first in every test, because sheetRow() and chooseFile() read the
 * sheet it opens through the latest dialog. Uploads are checked on the server's user record, which
 * the user getter looks up by token on every read.
 */
package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtherTrustedDocumentTest {
    private val server = Backend.start()
    private val token = server.createUser()
    /**
     * Looked up on each access, so it always reflects what the server has stored so far.
     */
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /** Opens the step selector with a bill stage and taps it; the camera-or-file sheet shows. */
    private fun chooseSource(): StatusActivity {
        // Frames.addCamera supplies a camera, and the camera permission is granted before the
        // stage row is tapped.
        Frames.addCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The category "bill" is what the stored document is later named.
        val status = Host.stepSelector(token, "stage" to "OTHER_TRUSTED_DOCUMENT", "otdTitle" to "Utility bill", "category" to "bill")
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        return status
    }

    /**
     * The sheet is a dialog, so its rows are found through the most recently shown one.
     */
    private fun sheetRow(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    private fun send(viewer: OtherTrustedDocumentPDFViewerActivity) {
        Host.click(viewer.findViewById(R.id.sendPdfButton))
        // Sending ends in one of two ways: the viewer finishes with a result, or the viewer stays
        // open behind a dialog, as with a refused file.
        Backend.idleUntil { viewer.isFinishing || Host.latestDialog()?.isShowing == true }
    }

    @Test
    fun photosFromTheCameraAreSentAsOnePdf() {
        val status = chooseSource()
        Host.click(sheetRow(R.id.aliceOnboardingSelectCameraButton))
        val capturer = Host.next(status, OtherTrustedDocumentCapturerActivity::class.java).get()
        Host.idle()
        // Views are matched by content description because the shutter is found by walking the
        // whole decor view.
        val shutter = Host.find(capturer.window.decorView) { it.contentDescription == "shutter" }!!
        // This first tap comes before any frame has been fed. Only the two taps that follow a fed
        // frame are counted as pages below.
        Host.click(shutter)
        repeat(2) {
            Frames.feed(capturer, Frames.stripes())
            Host.click(shutter)
        }
        // The main looper is run a further second so the captured pages can be laid out before
        // they are counted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // One child per captured page, so two.
        assertEquals(2, capturer.findViewById<android.view.ViewGroup>(R.id.aliceAnimationBackground).childCount)
        val next = Host.find(capturer.window.decorView) { it is Button && it.text == "Continue" }!!
        Host.click(next)
        val viewer = Host.next(capturer, OtherTrustedDocumentPDFViewerActivity::class.java).get()
        send(viewer)
        // The viewer reports success through the onboardingCommandResult extra of its result
        // intent.
        assertTrue((shadowOf(viewer).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult")) is OnboardingCommandResult.Success)
        assertEquals("bill", user.otherTrustedDocuments.single().getString("name"))
        // The server's description begins with the page count of the PDF it received.
        assertTrue(user.otherTrustedDocuments.single().getString("description").startsWith("2 pages"))
        // Results are passed back down the chain, viewer to capturer to step selector. The
        // selector then shows its finish button, because its only stage is done.
        Host.returnResult(viewer, capturer)
        Host.returnResult(capturer, status)
        Backend.idleUntil { status.findViewById<View>(R.id.button_start_onboarding).visibility == View.VISIBLE }
    }

    /**
     * Writes the content to a temporary .pdf and chooses it by its file Uri.
     */
    private fun chooseFile(status: StatusActivity, content: ByteArray) =
        chooseFile(status, Uri.fromFile(File.createTempFile("chosen", ".pdf").apply { writeBytes(content) }))

    private fun chooseFile(status: StatusActivity, uri: Uri): OtherTrustedDocumentPDFViewerActivity {
        Host.click(sheetRow(R.id.aliceOnboardingFileSelectButton))
        // The file choice must start the system document picker for a result.
        val picker = shadowOf(status).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picker's answer is delivered by hand: RESULT_OK with the chosen Uri as data.
        shadowOf(status).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        return Host.next(status, OtherTrustedDocumentPDFViewerActivity::class.java).get()
    }

    /** A document provider that streams each file through a pipe, a first part at once and the rest a moment later. */
    class PipedDocuments : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The temporary file is deleted straight away, so that mkfifo can create a named pipe
            // at the same path. deleteOnExit removes the pipe when the JVM exits. This needs a
            // system with mkfifo on its path.
            val pipe = File.createTempFile("piped", ".pdf").apply { delete(); deleteOnExit() }
            ProcessBuilder("mkfifo", pipe.path).start().waitFor()
            // The writer runs on its own thread, because opening a pipe for writing blocks until
            // the returned descriptor opens it for reading.
            thread {
                // Sends 16 bytes, the 9-byte header and 7 filler bytes, then waits 300 ms before
                // sending the other 4095.
                FileOutputStream(pipe).use { it.write(PDF, 0, 16); it.flush(); Thread.sleep(300); it.write(PDF, 16, PDF.size - 16) }
            }
            return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/pdf"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * The 9-byte header, 4096 filler bytes and the 6-byte trailer make 4111 bytes.
             */
            val PDF = "%PDF-1.4\n".toByteArray() + ByteArray(4096) { 'x'.code.toByte() } + "\n%%EOF".toByteArray()
        }
    }

    @Test
    fun aPdfThatItsProviderStreamsIsSentWhole() {
        // Registers the provider under authority "piped", which the content Uri below names.
        Robolectric.setupContentProvider(PipedDocuments::class.java, "piped")
        val viewer = chooseFile(chooseSource(), Uri.parse("content://piped/bill.pdf"))
        send(viewer)
        // The description ends with the byte count received, so " 4111 bytes" means the whole
        // stream arrived, not just its first 16 bytes.
        assertTrue(user.otherTrustedDocuments.single().getString("description").endsWith(" ${PipedDocuments.PDF.size} bytes"))
    }

    @Test
    fun aChosenPdfIsSentAndARefusedFileOffersRetry() {
        val status = chooseSource()
        // Text without the PDF header is refused by the server.
        val refused = chooseFile(status, "not a pdf".toByteArray())
        send(refused)
        // After the refusal the viewer stays open with a Retry dialog, and nothing is stored.
        val dialog = Host.latestDialog()!!
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertTrue(user.otherTrustedDocuments.isEmpty())

        // The stage row is tapped again so the sheet shows once more for a second choice.
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        // The smallest content the stub accepts: the header followed by the end marker.
        val viewer = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        send(viewer)
        assertEquals("bill", user.otherTrustedDocuments.single().getString("name"))
    }

    @Test
    fun cancelAndBackInThePreviewReturnCancel() {
        val status = chooseSource()
        val viewer = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        // Cancel is found in the same row as the send button.
        Host.click(viewer.findViewById<Button>(R.id.sendPdfButton).let { (it.parent as View).let { row -> Host.find(row) { v -> v is Button && v.text == "Cancel" } }!! })
        assertTrue(shadowOf(viewer).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") is OnboardingCommandResult.Cancel)
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val again = chooseFile(status, "%PDF-1.4\n%%EOF".toByteArray())
        // Going back also yields Cancel. It travels inside a RESULT_OK result, so callers must
        // read the extra rather than the result code.
        again.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertTrue(shadowOf(again).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") is OnboardingCommandResult.Cancel)
        assertTrue(user.otherTrustedDocuments.isEmpty())
    }
}
