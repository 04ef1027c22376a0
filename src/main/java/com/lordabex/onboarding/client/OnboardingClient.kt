/*
 * Talks to the onboarding backend over HTTP on behalf of one user token. Each public call builds a
 * request through get or request, which attach the bearer token and a correlation id, and passes
 * it to send. send enqueues the request on one OkHttp client shared by every instance, maps the
 * status and body to a Response through toResponse and posts the callback to the main thread. The
 * client is written to a Parcel as its token alone, so it can be passed between screens.
 */
package com.lordabex.onboarding.client

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.lordabex.onboarding.AliceUrl
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.utils.CorrelationIdHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The onboarding backend, for one user. Every call is authenticated with the user token and calls
 * its callback once, on the main thread, with the answer.
 */
class OnboardingClient(val userToken: String) : Parcelable {

    /**
     * What every callback receives: Success for any 2xx, and Failure with an OnboardingError for
     * every other status and for connection problems.
     */
    sealed class Response {
        /** Any 2xx answer, including the partial (206) and rejected (211-214) captures. */
        class Success(val message: ResponseMessage) : Response()
        class Failure(val error: OnboardingError) : Response()
    }

    fun userStatus(callback: (Response) -> Unit) = get("user/status", callback)

    fun clientConfig(callback: (Response) -> Unit) = get("user/client_config", callback)

    /** The supported documents by type (default) or, with format "country", by country. */
    fun supportedDocuments(format: String = "", callback: (Response) -> Unit) =
        get("documents/supported", callback, "format" to format)

    /**
     * With no issuing country the parameter is left out, because get drops empty values.
     */
    fun documentProperties(type: DocumentType, issuingCountry: String?, callback: (Response) -> Unit) =
        get("documents/properties", callback, "type" to type.description(), "issuing_country" to (issuingCountry ?: ""))

    fun createDocument(documentConfig: DocumentConfig, callback: (Response) -> Unit) {
        // The value SELECT in issuingCountry means a country was picked separately, and that
        // country is taken from selectedIssuingCountry instead.
        val country = if (documentConfig.issuingCountry == "SELECT") documentConfig.selectedIssuingCountry else documentConfig.issuingCountry
        val body = FormBody.Builder().add("type", documentConfig.type.description()).add("issuing_country", country).build()
        send(request("user/document").post(body), callback)
    }

    /**
     * Sends one captured frame (a JPEG) of one side, with the region of it that holds the
     * document. template and extra are sent only when given.
     */
    fun addDocument(
        image: ByteArray, side: DocumentSide, documentId: String, template: String?, manual: Boolean,
        extra: String?, captureRegion: Rect, callback: (Response) -> Unit
    ) {
        // capture_region is sent as left,top,right,bottom, e.g. "10,20,630,420".
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "image.jpg", RequestBody.create(JPEG, image))
            .addFormDataPart("manual", manual.toString())
            .addFormDataPart("capture_region", "${captureRegion.left},${captureRegion.top},${captureRegion.right},${captureRegion.bottom}")
        template?.let { body.addFormDataPart("template", it) }
        extra?.let { body.addFormDataPart("extra", it) }
        send(request("user/document/$documentId/${side.description()}").post(body.build()), callback)
    }

    /**
     * Deletes what was sent for one side, at the same path that addDocument posts to.
     */
    fun clearDocument(documentId: String, side: DocumentSide, callback: (Response) -> Unit) =
        send(request("user/document/$documentId/${side.description()}").delete(), callback)

    /** Asks the server which document a frame (a JPEG) shows. */
    fun identifyDocument(image: ByteArray, callback: (Response) -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "image.jpg", RequestBody.create(JPEG, image)).build()
        send(request("user/document/identify").post(body), callback)
    }

    fun getDocumentChallenge(callback: (Response) -> Unit) = get("user/document_challenge", callback)

    /** Uploads a selfie video; the challenge flow gives where in it the document challenge starts and how long it lasts. */
    fun addSelfie(video: File, start: Int?, duration: Int?, callback: (Response) -> Unit) {
        val body = videoBody(video)
        // start and duration are added only when given, so a plain selfie posts just the video.
        start?.let { body.addFormDataPart("start", it.toString()) }
        duration?.let { body.addFormDataPart("duration", it.toString()) }
        send(request("user/selfie").post(body.build()), callback)
    }

    fun authenticate(video: File, callback: (Response) -> Unit) =
        send(request("user/authenticate").post(videoBody(video).build()), callback)

    fun addOtherTrustedDocument(file: ByteArray, category: String?, callback: (Response) -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("document", "document.pdf", RequestBody.create(PDF, file))
        category?.let { body.addFormDataPart("category", it) }
        send(request("user/other_trusted_document").post(body.build()), callback)
    }

    /** A document made on the server, with the data read from its sides. */
    fun getDocument(documentId: String, callback: (Response) -> Unit) = get("user/document/$documentId", callback)

    /** The data read from a document's chip. */
    fun addDocumentNFC(documentId: String, data: JSONObject, callback: (Response) -> Unit) =
        send(request("user/document/$documentId/nfc").post(RequestBody.create(JSON, data.toString())), callback)

    /** Publishes an analytics event or crash report. */
    fun publishEvent(event: JSONObject, callback: (Response) -> Unit) =
        send(request("user/event").post(RequestBody.create(JSON, event.toString())), callback)

    /**
     * Returns the builder rather than a built body, so addSelfie can add fields before building
     * it.
     */
    private fun videoBody(video: File) = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("video", video.name, RequestBody.create(MP4, video))

    private fun get(path: String, callback: (Response) -> Unit, vararg query: Pair<String, String>) {
        val url = HttpUrl.get(AliceUrl.onboarding + path).newBuilder()
        // Empty values are dropped, so supportedDocuments() with its default sends no format
        // parameter at all.
        query.filter { it.second.isNotEmpty() }.forEach { url.addQueryParameter(it.first, it.second) }
        send(Request.Builder().url(url.build()).headers(headers()).get(), callback)
    }

    private fun request(path: String) = Request.Builder().url(AliceUrl.onboarding + path).headers(headers())

    /**
     * Built for each request, so every call carries the correlation id current at that moment.
     */
    private fun headers() = okhttp3.Headers.of(
        "Authorization", "Bearer $userToken",
        "X-Correlation-Id", CorrelationIdHelper.correlationId
    )

    private fun send(builder: Request.Builder, callback: (Response) -> Unit) {
        // OkHttp calls back on its own threads; every result is posted here, so callbacks always
        // run on the main thread.
        val deliver = { response: Response -> mainHandler.post { callback(response) }; Unit }
        httpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                deliver(Response.Failure(OnboardingError.ConnectionError(e.message ?: "")))

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val content = try {
                    // use closes the response even when reading fails, and a missing body reads as
                    // an empty string.
                    response.use { it.body()?.string() ?: "" }
                } catch (e: IOException) {
                    // A body that cannot be read is reported the same way as a connection failure.
                    return onFailure(call, e)
                }
                deliver(toResponse(response.code(), content))
            }
        })
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(userToken)

    companion object {
        private val JPEG = MediaType.get("image/jpeg")
        private val PDF = MediaType.get("application/pdf")
        private val MP4 = MediaType.get("video/mp4")
        private val JSON = MediaType.get("application/json; charset=utf-8")
        // Created lazily and shared by every client, so all of them use one handler and one OkHttp
        // client.
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private val httpClient by lazy {
            // A connection attempt fails after 15 seconds, and waiting for data fails after 60
            // seconds.
            OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        }

        /** Maps an HTTP answer to what the screens read. */
        fun toResponse(statusCode: Int, content: String): Response {
            // Reads the error field of a JSON body; a body that is not JSON, or has no such field,
            // gives an empty string.
            val error = try { JSONObject(content).optString("error") } catch (e: Exception) { "" }
            // Order matters: 2xx wins before any error check, and the specific 429, 422 and 400
            // cases come before the general 4xx branch. Example: a 429 whose error is neither
            // limit ends as ClientError(429, content), and a 302 ends as UnknownError.
            return when {
                statusCode in 200..299 -> Response.Success(ResponseMessage(statusCode, content))
                statusCode == 401 -> Response.Failure(OnboardingError.InvalidUserToken(statusCode, content))
                statusCode == 409 -> Response.Failure(OnboardingError.DataAlreadyExistsError(content))
                statusCode == 429 && error == "selfie_limit" -> Response.Failure(OnboardingError.SelfieLimitReachedError())
                statusCode == 429 && error == "document_limit" -> Response.Failure(OnboardingError.DocumentLimitReachedError())
                statusCode == 422 && error == "insufficient_faces" -> Response.Failure(OnboardingError.InsufficientFaces())
                statusCode == 400 && error == "invalid_issuing_country" -> Response.Failure(OnboardingError.InvalidIssuingCountryError())
                statusCode in 400..499 -> Response.Failure(OnboardingError.ClientError(statusCode, content))
                statusCode >= 500 -> Response.Failure(OnboardingError.ServerError(statusCode, content))
                else -> Response.Failure(OnboardingError.UnknownError(statusCode, content))
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingClient> {
            // Reads back the token that writeToParcel wrote; a null there throws.
            override fun createFromParcel(source: Parcel) = OnboardingClient(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<OnboardingClient>(size)
        }
    }
}
