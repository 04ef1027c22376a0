/*
 * Runs the chip step in order: fetch the document's data, build the access key from its number and
 * dates, turn on reader mode, read one chip off the main thread, then post the read fields to the
 * server. The key and the reading flag are shared between the main thread and the reader callback.
 * Reader mode is only turned on once the key is set, so an onResume before the server answers does
 * nothing. Every ending goes through finishWith, which takes only the first result.
 */
package com.lordabex.onboarding.activities.nfc

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingCommands
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.events.EventPublisher
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.IsoDepCardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import org.json.JSONObject

/**
 * Reads a document's chip: the user holds the document to the phone, the chip is opened with the
 * access key from the document's data on the server (Basic Access Control), its MRZ data group is
 * read and sent to the server for the document. Ends with RESULT_OK and "onboardingCommandResult",
 * and publishes that outcome of the addDocumentNFC command.
 */
class DocumentNFCActivity : AppCompatActivity(), NfcAdapter.ReaderCallback {
    private lateinit var onboardingClient: OnboardingClient
    private lateinit var documentId: String
    private var accessKey: BACKey? = null
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set on the reader thread and reset on the UI thread, so it is volatile; it stays true while
     * a chip is being read or sent, so further taps are ignored.
     */
    @Volatile
    private var reading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_nfc)
        // Both extras must be set by the starter; a missing one throws here.
        onboardingClient = intent.getParcelableExtra("client")!!
        documentId = intent.getStringExtra("documentId")!!
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null) {
            // Without an NFC adapter the step ends before any server call, with a ClientError of
            // status 0.
            return finishWith(OnboardingCommandResult.Failure(OnboardingError.ClientError(0, "this device has no NFC")))
        }
        onboardingClient.getDocument(documentId) { response ->
            when (response) {
                is OnboardingClient.Response.Failure -> finishWith(OnboardingCommandResult.Failure(response.error))
                is OnboardingClient.Response.Success -> {
                    val data = JSONObject(response.message.content).getJSONObject("data")
                    // The server's document data must hold these three fields; getString throws
                    // for a missing one.
                    accessKey = BACKey(data.getString("document_number"), data.getString("date_of_birth"), data.getString("date_of_expiry"))
                    enableReader()
                    findViewById<View>(R.id.nfc_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.nfc_status).setText(R.string.onboarding_nfc_hold_document)
                }
            }
        }
    }

    private fun enableReader() {
        if (accessKey != null && !isFinishing) nfcAdapter?.enableReaderMode(
            this, this, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
        )
    }

    override fun onResume() {
        super.onResume()
        enableReader()
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
    }

    /** Runs off the main thread, for each chip held to the phone. */
    override fun onTagDiscovered(tag: Tag) {
        val key = accessKey ?: return
        if (reading) return
        reading = true
        runOnUiThread {
            findViewById<View>(R.id.nfc_progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.nfc_status).setText(R.string.onboarding_nfc_reading)
        }
        val data = try {
            // A read that fails for any other reason, such as a lost connection, yields null, so
            // the user can hold the document again.
            read(tag, key)
        } catch (e: KeyRefused) {
            runOnUiThread { finishWith(OnboardingCommandResult.Failure(OnboardingError.ClientError(403, "the chip is not the document's"))) }
            // reading stays true, so no other chip is read while the activity finishes.
            return
        } catch (e: Exception) {
            null
        }
        runOnUiThread {
            if (data == null) {
                // The flag is cleared only here, so the next tag can start a new read.
                reading = false
                findViewById<View>(R.id.nfc_progress).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.nfc_status).setText(R.string.onboarding_nfc_read_again)
                return@runOnUiThread
            }
            onboardingClient.addDocumentNFC(documentId, data) {
                finishWith(
                    when (it) {
                        is OnboardingClient.Response.Success -> OnboardingCommandResult.Success(it.message)
                        is OnboardingClient.Response.Failure -> OnboardingCommandResult.Failure(it.error)
                    }
                )
            }
        }
    }

    /** Opens the chip with [key] and reads its MRZ data group; KeyRefused when the chip does not take the key. */
    private fun read(tag: Tag, key: BACKey): JSONObject {
        val isoDep = IsoDep.get(tag)
        // Each exchange with the chip may take up to 10 seconds before IsoDep gives up.
        isoDep.timeout = TIMEOUT_MS
        val service = PassportService(
            IsoDepCardService(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true
        )
        try {
            service.open()
            service.sendSelectApplet(false)
            try {
                service.doBAC(key)
            } catch (e: CardServiceException) {
                // Walks the cause chain: if no link is a lost connection, the chip is taken to
                // have refused the key; a lost connection is rethrown and ends as a retry in
                // onTagDiscovered.
                if (generateSequence<Throwable>(e) { it.cause }.none { it is Exception && service.isConnectionLost(it) }) throw KeyRefused()
                throw e
            }
            val mrz = DG1File(service.getInputStream(PassportService.EF_DG1)).mrzInfo
            return JSONObject()
                .put("document_code", mrz.documentCode)
                .put("document_number", mrz.documentNumber)
                .put("issuing_state", mrz.issuingState)
                .put("nationality", mrz.nationality)
                .put("primary_identifier", mrz.primaryIdentifier)
                .put("secondary_identifier", mrz.secondaryIdentifier)
                .put("date_of_birth", mrz.dateOfBirth)
                .put("date_of_expiry", mrz.dateOfExpiry)
                .put("gender", mrz.gender.toString())
        } finally {
            // Closed on every path, KeyRefused included.
            service.close()
        }
    }

    private fun finishWith(result: OnboardingCommandResult) {
        // Only the first ending counts: a back press followed by the server's answer publishes and
        // sets a single result.
        if (isFinishing) return
        // Published through the instance that OnboardingCommands sets when it is created; with
        // none set, nothing is published.
        EventPublisher.getInstance()?.publish(OnboardingCommands.outcome(OnboardingCommands.ADD_DOCUMENT_NFC, result))
        setResult(Activity.RESULT_OK, Intent().putExtra("onboardingCommandResult", result))
        finish()
    }

    /**
     * Back ends the step as a Cancel, through the same single-ending path.
     */
    override fun onBackPressed() = finishWith(OnboardingCommandResult.Cancel())

    /** The chip refused the access key: it is not this document's chip. */
    private class KeyRefused : Exception()

    companion object {
        private const val TIMEOUT_MS = 10_000
    }
}
