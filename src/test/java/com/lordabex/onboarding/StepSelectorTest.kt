/*
 * Tests the step selector, the StatusActivity that AliceActivity opens, against a stub server. The
 * tests cover how stages are listed and styled from the user's server state, how taps are allowed
 * or blocked, how the country dialog feeds a document stage, and how every ending reaches
 * AliceActivity's own result. Each test builds a stage config, opens it with open(), and waits
 * until the list shows or the selector has already finished. aliceResult() then passes the
 * selector's result to AliceActivity and reads what that hands back. Some tests set flags on the
 * server's user record before opening.
 */
package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.stubserver.OnboardingStubServer
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import com.lordabex.onboarding.ui.view.countrydialog.CountryConfigDialog
import com.lordabex.onboarding.ui.view.status.StatusActivity
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.tallelia.AliceActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StepSelectorTest {
    private val server = Backend.start()
    private val token = server.createUser()
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /**
     * Builds one stage map: the stage name plus any string options, such as issuingCountry.
     */
    private fun stage(name: String, vararg options: Pair<String, String>) = hashMapOf<String, Any?>("stage" to name).apply { putAll(options) }

    /**
     * The default has four stages, one of each kind used here; the ID card asks for its country
     * through SELECT.
     */
    private fun config(forceOrder: Boolean = false, stages: List<HashMap<String, Any?>> = listOf(
        stage("SELFIE"), stage("ID_CARD", "issuingCountry" to "SELECT"), stage("PASSPORT"),
        stage("OTHER_TRUSTED_DOCUMENT", "otdTitle" to "Bill", "category" to "bill")
    )) = hashMapOf<String, Any?>("stages" to ArrayList(stages), "forceStagesOrder" to forceOrder)

    /**
     * Holds both controllers, because results have to be passed from the selector to AliceActivity
     * by hand.
     */
    private class Flow(val alice: ActivityController<AliceActivity>, val status: ActivityController<StatusActivity>)

    private fun open(token: String = this.token, config: HashMap<String, Any?> = config()): Flow {
        val alice = Host.startAlice(token, config)
        val status = Host.next(alice.get(), StatusActivity::class.java)
        // Errors such as a bad token or a bad OTD config finish the selector without ever showing
        // the list, so that ending ends the wait too.
        Backend.idleUntil { status.get().isFinishing || status.get().findViewById<View>(R.id.onboarding_stages).visibility == View.VISIBLE }
        return Flow(alice, status)
    }

    /**
     * Each row is expected to hold exactly one text, its title.
     */
    private fun titles(flow: Flow) = Host.rows(flow.status.get(), R.id.onboarding_stages).map { Host.texts(it).single() }

    /**
     * The row's first child is the icon, and its GradientDrawable fill carries the stage's state
     * colour.
     */
    private fun iconColor(flow: Flow, row: Int) =
        ((Host.rows(flow.status.get(), R.id.onboarding_stages)[row] as android.view.ViewGroup).getChildAt(0) as ImageView)
            .background.let { (it as GradientDrawable).color!!.defaultColor }

    /** What AliceActivity hands its caller once the step selector has finished. */
    private fun aliceResult(flow: Flow): Pair<Int, android.content.Intent?> {
        // The selector must already have finished. Its result is then delivered to AliceActivity,
        // which must finish in turn and pass on a code and data.
        assertTrue(flow.status.get().isFinishing)
        Host.returnResult(flow.status.get(), flow.alice.get())
        assertTrue(flow.alice.get().isFinishing)
        return Pair(shadowOf(flow.alice.get()).resultCode, shadowOf(flow.alice.get()).resultIntent)
    }

    @Test
    fun showsTheConfiguredStagesInOrderStyledByTheServersState() {
        // Set before opening so the first answer from the server already marks the selfie as done.
        user.uploadedFace = true
        val flow = open(config = config(forceOrder = true))
        // The other-trusted-document row is titled by its otdTitle.
        assertEquals(listOf("Selfie", "ID card", "Passport", "Bill"), titles(flow))
        val activity = flow.status.get()
        // Done is green, next in order is primary, and stages blocked by the forced order are
        // light gray.
        assertEquals(activity.getColor(R.color.onboardingColorGreen), iconColor(flow, 0))
        assertEquals(activity.getColor(R.color.onboardingColorPrimary), iconColor(flow, 1))
        assertEquals(android.graphics.Color.LTGRAY, iconColor(flow, 2))
        // The finish button stays hidden while any stage remains undone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_start_onboarding).visibility)
    }

    @Test
    fun theSelectStageAsksForTheCountryThenOpensItsScreenWithIt() {
        val flow = open()
        // Row 1 is the ID card stage with issuingCountry SELECT, which opens the country dialog
        // first.
        Host.click(Host.rows(flow.status.get(), R.id.onboarding_stages)[1])
        val dialog = Host.next(flow.status.get(), CountryConfigDialog::class.java)
        // The edit text is shown once the dialog has loaded its countries.
        Backend.idleUntil { dialog.get().findViewById<View>(R.id.edittext).visibility == View.VISIBLE }
        val all = Host.rows(dialog.get(), R.id.countries).map { Host.texts(it).last() }
        // "Other" heads the list when the server includes it among the ID card countries.
        assertEquals(listOf("Other", "France", "Germany", "Italy", "Romania", "Spain"), all)
        Host.click(Host.rows(dialog.get(), R.id.countries)[0])
        // Typing "spai" filters the list down to Spain.
        dialog.get().findViewById<EditText>(R.id.edittext).setText("spai")
        val found = Host.rows(dialog.get(), R.id.countries)
        assertEquals(listOf("Spain"), found.map { Host.texts(it).last() })
        assertTrue((found[0].background as ColorDrawable).color != Color.LTGRAY)
        Host.click(found[0])
        Host.click(dialog.get().findViewById(R.id.button_continue))
        // The dialog answers with the country code.
        assertEquals("ESP", shadowOf(dialog.get()).resultIntent.getStringExtra("issuingCountry"))
        Host.returnResult(dialog.get(), flow.status.get())
        val intermediate = shadowOf(flow.status.get()).nextStartedActivityForResult.intent
        assertEquals(IntermediateDocumentStageActivity::class.java.name, intermediate.component!!.className)
        val documentConfig = intermediate.getParcelableExtra<DocumentConfig>("documentConfig")!!
        // The document config keeps SELECT as issuingCountry and carries the picked code
        // separately as selectedIssuingCountry.
        assertEquals("SELECT", documentConfig.issuingCountry)
        assertEquals("ESP", documentConfig.selectedIssuingCountry)
    }

    @Test
    fun withoutOtherInTheServersCountriesTheDialogListsTheOthers() {
        val idCards = OnboardingStubServer.ISSUING_COUNTRIES.getValue("idcard")
        // ISSUING_COUNTRIES is shared state on the server class, so it is restored in finally.
        // Otherwise later tests in the same JVM would see the list without "OTHER".
        OnboardingStubServer.ISSUING_COUNTRIES["idcard"] = idCards - "OTHER"
        try {
            val flow = open()
            Host.click(Host.rows(flow.status.get(), R.id.onboarding_stages)[1])
            val dialog = Host.next(flow.status.get(), CountryConfigDialog::class.java)
            Backend.idleUntil { dialog.get().findViewById<View>(R.id.edittext).visibility == View.VISIBLE }
            val all = Host.rows(dialog.get(), R.id.countries).map { Host.texts(it).last() }
            assertEquals(listOf("France", "Germany", "Italy", "Romania", "Spain"), all)
        } finally {
            OnboardingStubServer.ISSUING_COUNTRIES["idcard"] = idCards
        }
    }

    @Test
    fun aRecreatedStepSelectorReportsTheAppGoingToTheBackgroundOnce() {
        val flow = open()
        // Recreating builds a second selector instance for the same flow.
        flow.status.recreate()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Moving the process lifecycle to started and then stopped simulates the app going to the
        // background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun paused() = user.events.count { it.getString("name") == "OnboardingPaused" }
        Backend.idleUntil { paused() > 0 }
        // The extra half second gives a duplicate report from the recreated instance time to
        // arrive before the count is checked.
        Thread.sleep(500)
        assertEquals(1, paused())
    }

    @Test
    fun withForcedOrderALaterStageIsBlockedAndADoneStageSaysSo() {
        user.uploadedFace = true
        val flow = open(config = config(forceOrder = true))
        val rows = Host.rows(flow.status.get(), R.id.onboarding_stages)
        // Row 2, the passport, comes after the unfinished ID card and is refused with a message.
        Host.click(rows[2])
        val content = flow.status.get().findViewById<View>(android.R.id.content)
        assertTrue(Host.texts(content.rootView).contains("Complete the previous steps first"))
        Host.click(rows[0])
        // The done selfie row answers with a message too, and neither tap starts an activity.
        assertTrue(Host.texts(content.rootView).contains("This step is already completed"))
        assertNull(shadowOf(flow.status.get()).nextStartedActivityForResult)
    }

    @Test
    fun whenEveryStageIsDoneFinishReturnsTheUserStatusToTheCaller() {
        user.uploadedFace = true
        // With one stage, already done, the finish button shows straight away.
        val flow = open(config = config(stages = listOf(stage("SELFIE"))))
        val finish = flow.status.get().findViewById<TextView>(R.id.button_start_onboarding)
        assertEquals(View.VISIBLE, finish.visibility)
        Host.click(finish)
        val (code, data) = aliceResult(flow)
        assertEquals(Activity.RESULT_OK, code)
        // The caller receives the user's status from the server as a JSON string.
        assertTrue(JSONObject(data!!.getStringExtra("userStatus")!!).getBoolean("uploaded_face"))
    }

    @Test
    fun anUnknownTokenEndsTheFlowWithInvalidUserToken() {
        // With an unknown token the selector finishes on its own, and AliceActivity returns
        // ONBOARDING_ERROR with InvalidUserToken.
        val (code, data) = aliceResult(open(token = "unknown"))
        assertEquals(ONBOARDING_ERROR, code)
        assertTrue(data!!.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.InvalidUserToken)
    }

    @Test
    fun anUnreachableServerOffersRetry() {
        // The server is stopped before the start, so the first status call cannot connect.
        server.stop()
        val alice = Host.startAlice(token, config())
        val status = Host.next(alice.get(), StatusActivity::class.java)
        Backend.idleUntil { Host.latestDialog()?.isShowing == true }
        val dialog = Host.latestDialog()!!
        assertTrue(Host.texts(dialog.window!!.decorView).contains("Technical error"))
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The selector stays open behind the Retry dialog instead of ending the flow.
        assertTrue(!status.get().isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingAndYesCancels() {
        val flow = open()
        flow.status.get().onBackPressed()
        val dialog = Host.latestDialog()!!
        assertTrue(Host.texts(dialog.window!!.decorView).contains("Are you sure you want to exit?"))
        // Confirming the exit prompt leaves with RESULT_CANCELED.
        Host.press(dialog, Host.YES)
        assertEquals(Activity.RESULT_CANCELED, aliceResult(flow).first)
    }

    @Test
    fun anInvalidOtdConfigurationEndsWithInvalidOTDConfiguration() {
        // An OTD stage without a category is refused as InvalidOTDConfiguration.
        val (code, data) = aliceResult(open(config = config(stages = listOf(stage("OTHER_TRUSTED_DOCUMENT", "otdTitle" to "Bill")))))
        assertEquals(ONBOARDING_ERROR, code)
        assertTrue(data!!.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.InvalidOTDConfiguration)
    }

    @Test
    fun aSelfieStageAsksForTheCameraFirst() {
        // askForPermission true makes tapping a camera stage request the permission first.
        val flow = open(config = hashMapOf("stages" to arrayListOf(stage("SELFIE")), "askForPermission" to true))
        val status = flow.status.get()
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        assertEquals(Manifest.permission.CAMERA, shadowOf(status).lastRequestedPermission.requestedPermissions.single())
        // The denial is delivered by hand, and it brings the "Camera permission" dialog.
        status.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(Host.texts(Host.latestDialog()!!.window!!.decorView).contains("Camera permission"))
        // The only start recorded is the permission request itself, so no capturer was opened
        // after the denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(status).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(status).nextStartedActivityForResult)
        // Once the permission is granted, tapping the row opens the selfie capturer directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        assertEquals(SelfieCapturerActivity::class.java.name, shadowOf(status).nextStartedActivityForResult.intent.component!!.className)
    }
}
