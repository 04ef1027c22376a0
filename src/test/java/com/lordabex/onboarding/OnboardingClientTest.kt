/*
 * Drives OnboardingClient against a stub server and checks two things: the JSON that successful
 * calls return, and the OnboardingError that each failure maps to. Every client call takes a
 * callback. Backend.await passes that callback in and yields the Response it receives. success()
 * unwraps that Response to a JSONObject and error() to its OnboardingError. The server is given
 * low limits, one document and two selfies, so the limit errors can be reached inside a single
 * test.
 */
package com.lordabex.onboarding

import android.graphics.Rect
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.client.OnboardingClient.Response
import com.lordabex.onboarding.stubserver.OnboardingStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnboardingClientTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and user.
     * The later assertions count against these limits and against the single white_label feature.
     */
    private val server = Backend.start(OnboardingStubServer.Settings(selfieLimit = 2, documentLimit = 1, features = listOf("white_label")))
    private val client = OnboardingClient(server.createUser())
    /**
     * The crop box passed with every document upload unless a test supplies its own.
     */
    private val region = Rect(0, 0, 640, 480)

    @After
    fun stop() = server.stop()

    /**
     * The Response is the assertion message, so a Failure shows its error in the test report. The
     * message content is parsed as JSON.
     */
    private fun success(response: Response): JSONObject {
        assertTrue("$response", response is Response.Success)
        return JSONObject((response as Response.Success).message.content)
    }

    /**
     * A Success here fails the cast, which fails the test.
     */
    private fun error(response: Response) = (response as Response.Failure).error

    /**
     * Issuing and selected country get the same code. "ESP" is accepted for ID cards, while "USA"
     * is refused in errorsMapToTheOnboardingErrors. Returns the new document_id.
     */
    private fun createDocument(type: DocumentType = DocumentType.IDCARD, country: String = "ESP") =
        success(Backend.await { client.createDocument(DocumentConfig(type, null, country, country, null), it) }).getString("document_id")

    /**
     * addSelfie and authenticate take a File, so the bytes are written to a temporary .mp4.
     */
    private fun video(bytes: ByteArray) = File.createTempFile("video", ".mp4").apply { writeBytes(bytes) }

    @Test
    fun statusConfigAndSupportedDocumentsComeAsTheScreensReadThem() {
        // A freshly created user has no face uploaded.
        assertFalse(success(Backend.await { client.userStatus(it) }).getJSONObject("user").getBoolean("uploaded_face"))
        assertEquals("white_label", success(Backend.await { client.clientConfig(it) }).getJSONArray("features").getJSONObject(0).getString("name"))
        // By default the hierarchy is keyed by document type. With format "country" it is keyed by
        // issuing country instead, ESP first.
        val byType = success(Backend.await { client.supportedDocuments(callback = it) }).getJSONObject("hierarchy")
        listOf("correspondences", "idcard", "driverlicense", "residencepermit", "healthinsurancecard").forEach { assertTrue(it, byType.has(it)) }
        val byCountry = success(Backend.await { client.supportedDocuments(format = "country", callback = it) })
        assertEquals("idcard", byCountry.getJSONObject("hierarchy").getJSONObject("ESP").getJSONArray("document_types").getString(0))
        assertEquals("ESP", byCountry.getJSONObject("document_recognition").getJSONArray("issuing_countries").getString(0))
        val properties = DocumentProperties().apply {
            parse(success(Backend.await { client.documentProperties(DocumentType.PASSPORT, "ESP", it) }))
        }
        assertEquals(0.7f, properties.frontAspectRatio)
    }

    @Test
    fun documentSidesAreJudgedAndKept() {
        val id = createDocument()
        // The front is sent with the fifth argument true, which the test names manual, and is
        // accepted with 200. Sending the same side again is DataAlreadyExistsError.
        val manual = Backend.await<Response> { client.addDocument(Backend.cardJpeg(), DocumentSide.FRONT, id, null, true, null, region, it) }
        assertEquals(200, (manual as Response.Success).message.statusCode)
        assertTrue(error(Backend.await { client.addDocument(Backend.cardJpeg(), DocumentSide.FRONT, id, null, true, null, region, it) })
            is OnboardingError.DataAlreadyExistsError)
        // Back-side uploads with that argument false answer 206 twice and 200 on the third try.
        // Only after the 200 does the document read as completed.
        val codes = (1..3).map {
            (Backend.await<Response> { client.addDocument(Backend.cardJpeg(), DocumentSide.BACK, id, null, false, null, region, it) }
                as Response.Success).message.statusCode
        }
        assertEquals(listOf(206, 206, 200), codes)
        val document = success(Backend.await { client.userStatus(it) }).getJSONObject("user").getJSONArray("documents").getJSONObject(0)
        assertTrue(document.getBoolean("completed"))
        // Clearing the back side makes the document incomplete again.
        assertEquals(200, (Backend.await<Response> { client.clearDocument(id, DocumentSide.BACK, it) } as Response.Success).message.statusCode)
        assertFalse(success(Backend.await { client.userStatus(it) }).getJSONObject("user").getJSONArray("documents").getJSONObject(0).getBoolean("completed"))
    }

    @Test
    fun badFramesAreRejectedWithTheirReasons() {
        val id = createDocument()
        // A bad frame still comes back as a Success, and the verdict is its status code.
        fun code(image: ByteArray, rect: Rect = region) =
            (Backend.await<Response> { client.addDocument(image, DocumentSide.FRONT, id, null, true, null, rect, it) } as Response.Success).message.statusCode
        // A card drawn without its print is 211, and the same card in colour 0x050505 is 214.
        assertEquals(211, code(Backend.cardJpeg(print = false)))
        assertEquals(214, code(Backend.cardJpeg(color = 0x050505, print = false)))
        // A crop box that starts beyond the right and bottom edges of the 640x480 region is 212.
        assertEquals(212, code(Backend.cardJpeg(), Rect(700, 500, 900, 700)))
        // A hundred zero bytes are no JPEG at all and give 213.
        assertEquals(213, code(ByteArray(100)))
    }

    @Test
    fun identificationChallengeSelfieAuthenticationOtdAndNfc() {
        val identified = success(Backend.await { client.identifyDocument(Backend.cardJpeg(), it) })
        assertEquals("idcard", identified.getString("type"))
        assertEquals("ESP", identified.getString("issuing_country"))
        // A green card is answered, but with identified false.
        assertFalse(success(Backend.await { client.identifyDocument(Backend.cardJpeg(color = 0x00FF00), it) }).getBoolean("identified"))
        assertTrue(success(Backend.await { client.getDocumentChallenge(it) }).getInt("challenge") in 1..6)
        // A selfie sent with start 1200 and duration 3000 echoes the start back.
        assertEquals(1200, success(Backend.await { client.addSelfie(video(Backend.mp4()), 1200, 3000, it) }).getInt("start"))
        // Authentication fails with ClientError until a selfie without start and duration has been
        // uploaded. The challenge selfie above does not count.
        assertTrue(error(Backend.await { client.authenticate(video(Backend.mp4()), it) }) is OnboardingError.ClientError)
        success(Backend.await { client.addSelfie(video(Backend.mp4()), null, null, it) })
        assertTrue(success(Backend.await { client.authenticate(video(Backend.mp4()), it) }).has("authentication_id"))
        // Content that begins with the PDF header is stored under the given name. Plain text is
        // refused as ClientError.
        assertEquals("bill", success(Backend.await { client.addOtherTrustedDocument("%PDF-1.4 x".toByteArray(), "bill", it) }).getString("name"))
        assertTrue(error(Backend.await { client.addOtherTrustedDocument("plain".toByteArray(), "bill", it) }) is OnboardingError.ClientError)
        val id = createDocument()
        success(Backend.await { client.addDocumentNFC(id, JSONObject().put("document_number", "X1"), it) })
        val user = success(Backend.await { client.userStatus(it) }).getJSONObject("user")
        // Both the plain selfie and the challenge selfie have been recorded on the user.
        assertTrue(user.getBoolean("uploaded_face") && user.getBoolean("uploaded_face_with_challenge"))
        assertTrue(user.getJSONArray("documents").getJSONObject(0).getBoolean("nfc"))
    }

    @Test
    fun errorsMapToTheOnboardingErrors() {
        assertTrue(error(Backend.await { OnboardingClient("unknown").userStatus(it) }) is OnboardingError.InvalidUserToken)
        // An empty token is treated the same as an unknown one.
        assertTrue(error(Backend.await { OnboardingClient("").clientConfig(it) }) is OnboardingError.InvalidUserToken)
        assertTrue(error(Backend.await { client.createDocument(DocumentConfig(DocumentType.IDCARD, null, "USA", "USA", null), it) })
            is OnboardingError.InvalidIssuingCountryError)
        // This first document uses up the limit of 1, so the next create fails even for a passport
        // with AUTO countries.
        createDocument()
        assertTrue(error(Backend.await { client.createDocument(DocumentConfig(DocumentType.PASSPORT, null, "AUTO", "AUTO", null), it) })
            is OnboardingError.DocumentLimitReachedError)
        // An empty video is refused for having no face. With a limit of 2, the third call, after
        // the empty one and the good one, is SelfieLimitReachedError.
        assertTrue(error(Backend.await { client.addSelfie(video(ByteArray(0)), null, null, it) }) is OnboardingError.InsufficientFaces)
        success(Backend.await { client.addSelfie(video(Backend.mp4()), null, null, it) })
        assertTrue(error(Backend.await { client.addSelfie(video(Backend.mp4()), null, null, it) }) is OnboardingError.SelfieLimitReachedError)
        assertTrue(error(Backend.await { client.clearDocument("none", DocumentSide.FRONT, it) }) is OnboardingError.ClientError)
        // The client keeps the address of the stopped server, so the next call cannot connect.
        server.stop()
        assertTrue(error(Backend.await { client.userStatus(it) }) is OnboardingError.ConnectionError)
    }

    @Test
    fun serverFailuresAreServerErrors() {
        // The companion's toResponse maps a raw status and body without any network. A 503 becomes
        // a ServerError that keeps the status code.
        val failure = OnboardingClient.toResponse(503, "down") as Response.Failure
        assertTrue(failure.error is OnboardingError.ServerError)
        assertEquals(503, failure.error.statusCode)
    }
}
