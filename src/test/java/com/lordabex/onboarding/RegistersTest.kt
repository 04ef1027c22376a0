/*
 * Plain JUnit tests, run without Robolectric, of how ClientConfig matches features and how the
 * detection and feedback registers count. Each register is driven through its add calls and then
 * read back as a map or list. One register is restarted to show that a map read earlier is not
 * cleared by the restart.
 */
package com.lordabex.onboarding

import com.google.gson.Gson
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.events.new_.Tools.DocumentDetectionsRegister
import com.lordabex.onboarding.events.new_.Tools.FeedbackRegister
import com.lordabex.onboarding.events.onboarding.Tools.DetectionsRegister
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorResult
import com.lordabex.onboarding.ux.UXRectGuidesReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistersTest {
    @Test
    fun clientConfigMatchesFeaturesByExactName() {
        // Gson fills the fields from JSON, and the features array becomes the list that hasFeature
        // searches.
        val config = Gson().fromJson("""{"features":[{"name":"white_label"}],"credentials_type":"TRIAL"}""", ClientConfig::class.java)
        assertTrue(config.hasFeature("white_label"))
        // Matching is case-sensitive, and a default-built config has no features.
        assertFalse(config.hasFeature("White_label"))
        assertFalse(ClientConfig().hasFeature("white_label"))
    }

    @Test
    fun detectionRegistersCountAndRestartWithANewMap() {
        val register = DetectionsRegister()
        repeat(3) { register.addDetection(UXRectGuidesReference.UX_RECT_TOO_FAR) }
        // Read before restart and checked afterwards: restart swaps in a new map instead of
        // clearing this one, so it still holds 3.
        val before = register.getDetections()
        register.restart()
        register.addDetection(UXRectGuidesReference.UX_RECT_OK)
        assertEquals(3, before["UX_RECT_TOO_FAR"])
        // The new map starts every reference at 0 rather than leaving it absent.
        assertEquals(0, register.getDetections()["UX_RECT_TOO_FAR"])
        assertEquals(1, register.getDetections()["UX_RECT_OK"])

        val documents = DocumentDetectionsRegister()
        documents.addDetection(DocumentDetectorResult(true))
        documents.addDetection(DocumentDetectorResult(false))
        documents.addDetection(DocumentDetectorResult(false))
        // true is counted under DOC_DETECTED and false under DOC_NOT_DETECTED, and no other key
        // appears.
        assertEquals(hashMapOf("DOC_DETECTED" to 1, "DOC_NOT_DETECTED" to 2), documents.getDetections())
    }

    @Test
    fun feedbackRegisterRecordsHowLongEachFeedbackWasShown() {
        val register = FeedbackRegister()
        register.addFeedback("CENTER_FACE")
        // The repeated name adds no second entry. The first entry's time keeps running until a
        // different name arrives 30 ms later.
        register.addFeedback("CENTER_FACE")
        Thread.sleep(30)
        register.addFeedback("FACE_OK")
        val feedback = register.getFeedback()
        assertEquals(listOf("CENTER_FACE", "FACE_OK"), feedback.map { it["name"] })
        assertTrue(feedback[0]["time"] as Long >= 30)
        // The last entry has nothing after it, so only a non-negative time is required.
        assertTrue(feedback[1]["time"] as Long >= 0)
    }
}
