/*
 * Robolectric tests of the any-document stage, each run against a fake backend with one user. Each
 * test opens the stage from the status screen and waits for the country and document selection
 * screen to finish loading. It then drives capture with synthetic camera frames and checks what
 * the backend recorded and which dialogs appear. Waits advance main-looper time, except in the
 * full capture test, which waits in real time. The backend is stopped after every test.
 */
package com.lordabex.onboarding

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.ui.view.country.CountrySelectionActivity
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
import com.lordabex.onboarding.ui.view.selection.CountryDocumentSelectionActivity
import com.lordabex.onboarding.ui.view.status.StatusActivity
import com.lordabex.onboarding.ux.UXMaskView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

/**
 * NATIVE graphics mode makes drawing and bitmaps use real native graphics, which the frame-based
 * capture needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnyDocumentTest {
    /**
     * JUnit creates a new test-class instance for each test, so every test gets its own server and
     * user token.
     */
    private val server = Backend.start()
    private val token = server.createUser()
    /**
     * Looked up on every access so it reflects what the backend has recorded since; !! fails if
     * the token is unknown.
     */
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /**
     * Advances the main looper's clock by the given seconds, running the delayed tasks that fall
     * due.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun selection(vararg options: Pair<String, Any?>): Pair<StatusActivity, CountryDocumentSelectionActivity> {
        Frames.addCamera()
        // The extra options follow the stage; with none, only the stage is set.
        val status = Host.stepSelector(token, "stage" to "ANY_DOCUMENT", *options)
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        val selection = Host.next(status, CountryDocumentSelectionActivity::class.java).get()
        // Returns only after the loading spinner is hidden, so the country and document list are
        // filled in.
        Backend.idleUntil { selection.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }
        return Pair(status, selection)
    }

    private fun country(selection: Activity) = selection.findViewById<TextView>(R.id.country).text.toString()

    /**
     * Each row must hold exactly one text, otherwise single() throws.
     */
    private fun types(selection: Activity) = Host.rows(selection, R.id.supported_documents).map { Host.texts(it).single() }

    private fun chooseSpain(selection: CountryDocumentSelectionActivity) {
        Host.click(selection.findViewById(R.id.countryButton))
        val countries = Host.next(selection, CountrySelectionActivity::class.java).get()
        // The partial query must filter the list down to a single row, Spain.
        countries.findViewById<SearchView>(R.id.country_search_view).setQuery("spai", false)
        Host.idle()
        val found = Host.rows(countries, R.id.countries)
        assertEquals(listOf("Spain"), found.map { Host.texts(it).single() })
        Host.click(found[0])
        Host.returnResult(countries, selection)
    }

    @Test
    fun inACountryWithoutRecognitionTheChosenTypeOpensTheIntermediateScreen() {
        val (_, selection) = selection()
        // Under the default US locale the device's country is preselected.
        assertEquals("United States", country(selection))
        assertEquals(listOf("Driver licence", "Passport"), types(selection))
        val start = selection.findViewById<View>(R.id.button_start_doc_capture)
        // Start stays disabled until a document type is chosen.
        assertTrue(!start.isEnabled)
        // Row 1 is "Passport".
        Host.click(Host.rows(selection, R.id.supported_documents)[1])
        assertTrue(start.isEnabled)
        Host.click(start)
        val intermediate = Host.next(selection, IntermediateDocumentStageActivity::class.java).get()
        Backend.idleUntil { user.documents.isNotEmpty() }
        val document = user.documents.values.single()
        // The stored document carries the chosen type and the three-letter country code.
        assertEquals(listOf("passport", "USA"), listOf(document.type, document.issuingCountry))
        assertTrue(intermediate.findViewById<View>(R.id.constraintLayout3) == null)
    }

    @Test
    fun aDeviceCountryThatIsNotOfferedStartsOnTheFirstListedCountry() {
        val device = Locale.getDefault()
        // The UK is not offered, so the selection falls back to the first listed country, "Other".
        Locale.setDefault(Locale.UK)
        try {
            val (_, selection) = selection()
            assertEquals("Other", country(selection))
            assertTrue(types(selection).contains("Passport"))
        } finally {
            // Restored in finally so later tests see the original default locale.
            Locale.setDefault(device)
        }
    }

    @Test
    fun inACountryWithRecognitionTheDocumentIsIdentifiedAndBothSidesCaptured() {
        val (status, selection) = selection()
        chooseSpain(selection)
        assertEquals("Spain", country(selection))
        val start = selection.findViewById<View>(R.id.button_start_doc_capture)
        assertTrue(start.isEnabled)
        Host.click(start)
        val capture = Host.next(selection, AnyDocumentCaptureActivity::class.java).get()
        // Frames are fed only while the activity is not finishing, and the loop ends when capture
        // finishes.
        Backend.idleUntil(inRealTime = true) {
            if (!capture.isFinishing) Frames.feed(capture, Frames.idCard())
            capture.isFinishing
        }
        val document = user.documents.values.single()
        assertEquals(listOf("idcard", "ESP", true), listOf(document.type, document.issuingCountry, document.completed))
        // Collects every UXMaskView under the decor view; the lambda returns false so the search
        // goes on past each match.
        val masks = mutableListOf<View>().also { masks -> Host.find(capture.window.decorView) { if (it is UXMaskView) masks.add(it); false } }
        // Exactly one overlay must remain on the capture screen.
        assertEquals(1, masks.size)
        Host.returnResult(capture, selection)
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        Host.returnResult(selection, status)
        Backend.idleUntil { status.findViewById<View>(R.id.button_start_onboarding).visibility == View.VISIBLE }
    }

    @Test
    fun anUnidentifiedDocumentOffersRetryThenTheManualChoiceOfType() {
        val (_, selection) = selection()
        chooseSpain(selection)
        Host.click(selection.findViewById(R.id.button_start_doc_capture))
        val capture = Host.next(selection, AnyDocumentCaptureActivity::class.java).get()
        // The latest dialog, but only while it is still showing.
        fun alert() = Host.latestDialog()?.takeIf { it.isShowing }
        fun unidentified(): androidx.appcompat.app.AlertDialog {
            // Keeps feeding a striped frame until an alert appears.
            Backend.idleUntil { Frames.feed(capture, Frames.stripes(u = 90, v = 90)); alert() != null }
            return alert()!!
        }
        val first = unidentified()
        assertTrue(Host.texts(first.window!!.decorView).contains("Document not identified"))
        // The first alert offers only a retry; the negative button for manual choice is hidden.
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        Host.press(first, DialogInterface.BUTTON_POSITIVE)
        val second = unidentified()
        // The second failure offers the manual choice of type through its negative button.
        Host.press(second, DialogInterface.BUTTON_NEGATIVE)
        // The manual choice list shows "ID card" first.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view)
        assertEquals("ID card", list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)
        Backend.idleUntil { capture.findViewById<TextView>(R.id.title_document_capturer).text == "ID card" }
        // The shutter is found by its content description and switches to manual capture.
        Host.click(Host.find(capture.window.decorView) { it.contentDescription == "shutter" }!!)
        Frames.feed(capture, Frames.idCard())
        // One second of main-looper time passes before send is pressed.
        later(1)
        Host.click(capture.findViewById(R.id.onboardingSendButton))
        Backend.idleUntil { user.documents.values.single().accepted["front"] == true }
        assertEquals("idcard", user.documents.values.single().type)
    }

    @Test
    fun anUnacceptedDocumentIsExplainedWithTheAcceptedTypesAlsoWhenManualCaptureIsOffered() {
        // Accepting only passports makes the ID card frames an unaccepted document.
        val (_, selection) = selection("type" to "passport")
        chooseSpain(selection)
        Host.click(selection.findViewById(R.id.button_start_doc_capture))
        val capture = Host.next(selection, AnyDocumentCaptureActivity::class.java).get()
        fun alert(): androidx.appcompat.app.AlertDialog {
            Backend.idleUntil { Frames.feed(capture, Frames.idCard()); Host.latestDialog()?.isShowing == true }
            return Host.latestDialog()!!
        }
        val first = alert()
        assertTrue(Host.texts(first.window!!.decorView).contains("Accepted documents: passport"))
        Host.press(first, DialogInterface.BUTTON_POSITIVE)
        val second = alert()
        // From the second alert on, manual capture is offered as well, and the accepted types are
        // still listed.
        assertEquals(View.VISIBLE, second.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(Host.texts(second.window!!.decorView).contains("Accepted documents: passport"))
    }
}
