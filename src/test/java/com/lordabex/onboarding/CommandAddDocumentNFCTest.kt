/*
 * Drives the NFC reading command end to end under Robolectric. Each test creates a passport
 * document on the stub server, starts CommandAddDocumentNFCActivity, follows it to
 * DocumentNFCActivity and holds a simulated chip to the reader. The chip answers through
 * ChipIsoDepShadow, whose static chip field present sets just before a tag is dispatched. Results
 * travel back through Host.returnResult to the command, and the tests check the command's
 * OnboardingCommandResult together with what the server stored.
 */
package com.lordabex.onboarding

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.TextView
import com.lordabex.onboarding.activities.nfc.DocumentNFCActivity
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.stubchip.ChipIsoDepShadow
import com.lordabex.onboarding.stubchip.DocumentChip
import com.tallelia.CommandAddDocumentNFCActivity
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class CommandAddDocumentNFCTest {
    private val server = Backend.start()
    private val token = server.createUser()

    @After
    fun stop() = server.stop()

    /**
     * The birth and expiry dates here match the ones document() writes to the server, so only the
     * number decides whether a chip matches the document.
     */
    private fun mrz(number: String) =
        MRZInfo("P<", "ESP", "GARCIA", "ANA", number, "ESP", "900101", Gender.FEMALE, "300101", "")

    /** A document on the server whose sides read as passport ABC123456. */
    private fun document(): String {
        val id = (Backend.await<OnboardingClient.Response> {
            OnboardingClient(token).createDocument(DocumentConfig(DocumentType.PASSPORT, null, "ESP", "ESP", null), it)
        } as OnboardingClient.Response.Success).message.content.let { JSONObject(it).getString("document_id") }
        // Writing the number and dates straight into the server's record makes the document read
        // as passport ABC123456 without any capture step.
        server.users[token]!!.documents[id]!!.data
            .put("document_number", "ABC123456").put("date_of_birth", "900101").put("date_of_expiry", "300101")
        return id
    }

    private fun readChip(documentId: String, chip: DocumentChip?): Pair<CommandAddDocumentNFCActivity, DocumentNFCActivity> {
        // Both the NFC hardware flag and the FEATURE_NFC system feature are switched on before the
        // command starts.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val command = Host.start(CommandAddDocumentNFCActivity::class.java, Intent().putExtra("userToken", token).putExtra("documentId", documentId)).get()
        // The wait covers the command launching its NFC screen, because Host.next fails with
        // "nothing was started" if no launch has been recorded yet.
        Backend.idleUntil { shadowOf(command).peekNextStartedActivityForResult() != null }
        val screen = Host.next(command, DocumentNFCActivity::class.java).get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(screen))
        // A tag is dispatched only after the screen has put the adapter into reader mode. With a
        // null chip the caller presents one itself.
        Backend.idleUntil { adapter.isInReaderMode }
        if (chip != null) {
            present(screen, chip)
            Backend.idleUntil { screen.isFinishing }
        }
        return Pair(command, screen)
    }

    /** Holds [chip] to the phone. */
    private fun present(screen: DocumentNFCActivity, chip: DocumentChip) {
        ChipIsoDepShadow.chip = chip
        // The mock tag offers only the ISO_DEP technology.
        shadowOf(NfcAdapter.getDefaultAdapter(screen))
            .dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
    }

    private fun result(command: CommandAddDocumentNFCActivity, screen: Activity): OnboardingCommandResult {
        Host.returnResult(screen, command)
        // The command finishes with RESULT_OK whatever the outcome. Success, failure and cancel
        // are told apart only by the parcelable extra.
        assertEquals(Activity.RESULT_OK, shadowOf(command).resultCode)
        return shadowOf(command).resultIntent.getParcelableExtra("onboardingCommandResult")!!
    }

    @Test
    fun theChipIsReadAndTheServerGetsItsData() {
        val id = document()
        val (command, screen) = readChip(id, DocumentChip(mrz("ABC123456")))
        assertTrue(result(command, screen) is OnboardingCommandResult.Success)
        val nfc = server.users[token]!!.documents[id]!!.nfc!!
        assertEquals(listOf("ABC123456", "GARCIA", "ANA"), listOf(nfc.getString("document_number"), nfc.getString("primary_identifier"), nfc.getString("secondary_identifier")))
        // The success event reaches the server on its own path, so the test waits for it instead
        // of asserting it straight away.
        Backend.idleUntil { server.users[token]!!.events.any { it.getString("name") == "OnboardingCommandSucceeded" } }
    }

    @Test
    fun aChipTakenAwayDuringTheAccessCheckIsAskedForAgainThenRead() {
        val id = document()
        val lost = object : DocumentChip(mrz("ABC123456")) {
            // Any command whose second byte, the APDU instruction, is 0x82 throws TagLostException
            // as if the chip had left the field. Every other command reaches the real chip.
            override fun transceive(command: ByteArray): ByteArray =
                if (command[1] == 0x82.toByte()) throw TagLostException("Tag was lost.") else super.transceive(command)
        }
        val (command, screen) = readChip(id, null)
        present(screen, lost)
        // After the lost tag the screen must stay open and show the read-again text. A second,
        // working chip then completes the read.
        Host.idle()
        assertFalse(screen.isFinishing)
        assertEquals(screen.getString(R.string.onboarding_nfc_read_again), screen.findViewById<TextView>(R.id.nfc_status).text.toString())
        present(screen, DocumentChip(mrz("ABC123456")))
        Backend.idleUntil { screen.isFinishing }
        assertTrue(result(command, screen) is OnboardingCommandResult.Success)
    }

    @Test
    fun aChipThatIsNotTheDocumentsFails() {
        val id = document()
        val (command, screen) = readChip(id, DocumentChip(mrz("XYZ987654")))
        assertTrue(result(command, screen) is OnboardingCommandResult.Failure)
        // A chip whose MRZ number differs from the document's gives a Failure, and nothing is
        // stored as the document's NFC data.
        assertEquals(null, server.users[token]!!.documents[id]!!.nfc)
    }

    @Test
    fun backCancels() {
        val (command, screen) = readChip(document(), null)
        // Going back before any chip is presented ends the command with Cancel.
        screen.onBackPressed()
        assertTrue(result(command, screen) is OnboardingCommandResult.Cancel)
    }
}
