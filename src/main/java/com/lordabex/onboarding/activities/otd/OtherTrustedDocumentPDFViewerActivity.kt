/*
 * Shows a PDF named by the launching intent and lets the user either upload it or leave. Send
 * reads the file's bytes through the content resolver and passes them, with the optional category,
 * to the OnboardingClient. Its callback either returns a result intent and finishes, or re-enables
 * the controls and shows a retry dialog. Cancel, back, success and an invalid token all set
 * RESULT_OK and put the outcome under "onboardingCommandResult". When the activity finishes for
 * good, onDestroy deletes the PDF if its path carries the temp marker.
 */
package com.lordabex.onboarding.activities.otd

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.otd.action.OtdPreviewCanceled
import com.lordabex.onboarding.events.new_.otd.action.OtdUploaded
import com.lordabex.onboarding.events.new_.otd.screen.OtdPreview
import com.lordabex.onboarding.utils.CustomAlertDialog
// Aliased so the call does not resolve to Context.deleteFile
import com.lordabex.onboarding.utils.deleteFile as deleteFileAtPath
import com.github.barteksc.pdfviewer.PDFView

import java.io.FileInputStream

class OtherTrustedDocumentPDFViewerActivity:
    AppCompatActivity(R.layout.activity_other_trusted_document_pdf_viewer) {

    private lateinit var onboardingClient: OnboardingClient
    /**
     * Built with the activity reference at construction time, before onCreate runs; it is used
     * only from showCustomAlertDialog.
     */
    private val customAlertDialog: CustomAlertDialog = CustomAlertDialog(this)
    private lateinit var pdfPath: String
    private var documentsDirectoryPath: String? = null
    private var category: String? = null
    /**
     * May be null, so every publish goes through a safe call and the event is dropped when there
     * is no publisher.
     */
    private val publisher: IEventPublisher? = EventPublisher.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertions here and on pdfPath make onCreate throw if the caller leaves out
        // the "client" or "pdfPath" extras.
        onboardingClient = intent.getParcelableExtra("client")!!
        pdfPath = intent.getStringExtra("pdfPath")!!
        documentsDirectoryPath = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
        category = intent.getStringExtra("category")
        if (savedInstanceState == null) {
            findViewById<PDFView>(R.id.pdfView).fromUri(Uri.parse(pdfPath)).spacing(20).load()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the preview event is published again each time the activity
        // returns to the foreground.
        publisher?.publish(OtdPreview())
    }

    fun onCancelButtonClicked(view: View) {
        publisher?.publish(OtdPreviewCanceled())
        finishActivity()
    }

    override fun onBackPressed() {
        publisher?.publish(BackPressed(OnboardingScreen.OTD_PREVIEW.string))
        finishActivity()
    }

    /**
     * Cancel also uses RESULT_OK, so the caller must read the outcome from the extra rather than
     * from the result code.
     */
    private fun finishActivity() {
        val intent = Intent().apply {
            putExtra("onboardingCommandResult", OnboardingCommandResult.Cancel())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    fun onSendButtonClicked(view: View) {
        publisher?.publish(OtdUploaded())
        val button = findViewById<Button>(R.id.sendPdfButton)
        view.setBackgroundColor(Color.LTGRAY)
        // Disabling the button keeps a second tap from starting another upload; the Failure branch
        // enables it again.
        button.isEnabled = false
        val progressBar = findViewById<ProgressBar>(R.id.progressBarPDFViwer)
        progressBar.bringToFront()
        progressBar.visibility = View.VISIBLE
        val uri = Uri.parse(pdfPath)
        // Reads the whole file into memory before the upload call is made.
        val file = getBytesFromUri(uri)
        onboardingClient.addOtherTrustedDocument(file, category) { response ->
            when (response) {
                is OnboardingClient.Response.Success -> {
                    val intent = Intent().apply {
                        putExtra("onboardingCommandResult", OnboardingCommandResult.Success() )
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                is OnboardingClient.Response.Failure -> {
                    // Hides the progress bar and re-enables the button so the user can tap Send
                    // again after any failure.
                    progressBar.visibility = View.INVISIBLE
                    button.isEnabled = true
                    when (response.error) {
                        is OnboardingError.InvalidUserToken -> {
                            // An invalid token ends the screen and passes a new InvalidUserToken
                            // failure back to the caller instead of offering a retry.
                            val intent = Intent().apply {
                                putExtra(
                                    "onboardingCommandResult",
                                    OnboardingCommandResult.Failure(OnboardingError.InvalidUserToken())
                                )
                            }
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                        is OnboardingError.ConnectionError -> {
                            showCustomAlertDialog(
                                getString(R.string.onboarding_error_title_connection),
                                getString(R.string.onboarding_error_subtitle_connection)
                            )
                        }
                        else -> {
                            showCustomAlertDialog(
                                getString(R.string.onboarding_error_title_technical),
                                getString(R.string.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun showCustomAlertDialog(title: String, subtitle: String) {
        // The upload callback can arrive after the user has already left; without this check, the
        // dialog would be shown on a finishing activity.
        if (isFinishing)
            return
        // No handler is attached to the retry button here; only the cancel button finishes, and it
        // returns RESULT_CANCELED with no data intent.
        customAlertDialog.build()
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry))
            ?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            ?.show()
    }

    private fun getBytesFromUri(uri: Uri): ByteArray {
        // The assertion throws if the resolver returns no descriptor for the URI.
        val parcelFileDescriptor = this.applicationContext.contentResolver.openFileDescriptor(uri, "r")!!
        val fd = parcelFileDescriptor.fileDescriptor
        val inputStream = FileInputStream(fd)
        // Read to the end, since available() may count fewer bytes than a pipe or stream holds.
        val bytes = inputStream.readBytes()
        parcelFileDescriptor.close()
        return bytes
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroy caused by a configuration change is not finishing, so the PDF is kept for the
        // recreated activity.
        if (isFinishing) deleteTempPdf()
    }

    private fun deleteTempPdf() {
        // Only paths containing this marker are deleted, so a PDF that the user supplied directly
        // is left in place.
        if (pdfPath.contains("Alice_PDF_"))
            deleteFileAtPath(pdfPath)
    }
}
