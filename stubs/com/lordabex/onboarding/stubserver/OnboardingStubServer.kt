// Stand-in for the onboarding backend: a small HTTP server that keeps users, documents, selfies,
// other trusted documents and events in memory and answers the API that OnboardingClient calls.
// Its document analysis is plain: it decodes the JPEG and judges the brightness of the capture
// region; identification matches the average colour of a frame against a few templates.
package com.lordabex.onboarding.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.sqrt

class OnboardingStubServer(port: Int = 0, val settings: Settings = Settings()) {

    /** What the server allows and reports; a run may change these before it starts. */
    data class Settings(
        val selfieLimit: Int = 3,
        val documentLimit: Int = 5,
        /** Captures in automatic mode a side needs before it is accepted (fewer give 206). */
        val autoCapturesPerSide: Int = 3,
        val features: List<String> = emptyList(),
        val credentialsType: String = "TRIAL"
    )

    class Document(val id: String, val type: String, val issuingCountry: String) {
        val accepted = LinkedHashMap<String, Boolean>()
        val captures = HashMap<String, Int>()
        var nfc: JSONObject? = null
        /** What the backend reads from the captured sides (document_number, date_of_birth, date_of_expiry, ...); a run gives it. */
        var data = JSONObject()
        val completed get() = sidesOf(type).all { accepted[it] == true }
    }

    class User(val token: String) {
        var uploadedFace = false
        var uploadedFaceWithChallenge = false
        var selfieAttempts = 0
        var challenge: Int? = null
        val selfies = ArrayList<JSONObject>()
        val authentications = ArrayList<String>()
        val documents = LinkedHashMap<String, Document>()
        val otherTrustedDocuments = ArrayList<JSONObject>()
        val events = ArrayList<JSONObject>()
    }

    private class Answer(val code: Int, val body: JSONObject)

    val users = ConcurrentHashMap<String, User>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun createUser(): String = UUID.randomUUID().toString().also { users[it] = User(it) }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            route(exchange)
        } catch (e: Exception) {
            Answer(500, JSONObject().put("error", e.toString()))
        }
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = exchange.requestURI.rawQuery?.split("&")?.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            key to URLDecoder.decode(value, "UTF-8")
        } ?: emptyMap()
        if (method == "POST" && path == listOf("users")) return Answer(200, JSONObject().put("user_token", createUser()))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { users[it] } ?: return Answer(401, JSONObject().put("error", "invalid_user_token"))
        val body = exchange.requestBody.readBytes()
        val form = if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true)
            Multipart.parse(exchange.requestHeaders.getFirst("Content-Type")!!, body)
        else if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            String(body).split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2)
                key to URLDecoder.decode(value, "UTF-8").toByteArray()
            }
        else emptyMap()
        synchronized(user) {
            return when {
                method == "GET" && path == listOf("user", "status") -> Answer(200, status(user))
                method == "GET" && path == listOf("user", "client_config") -> Answer(200, clientConfig())
                method == "GET" && path == listOf("documents", "supported") -> Answer(200, supportedDocuments(query["format"]))
                method == "GET" && path == listOf("documents", "properties") -> properties(query["type"] ?: "")
                method == "POST" && path == listOf("user", "document") -> createDocument(user, form.text("type"), form.text("issuing_country"))
                method == "POST" && path == listOf("user", "document", "identify") -> Answer(200, identify(form["image"]))
                method == "GET" && path.size == 3 && path.take(2) == listOf("user", "document") -> user.documents[path[2]]?.let {
                    Answer(200, JSONObject().put("document_id", it.id).put("type", it.type).put("issuing_country", it.issuingCountry).put("data", it.data))
                } ?: Answer(404, JSONObject().put("error", "unknown_document"))
                method == "POST" && path.size == 4 && path.take(2) == listOf("user", "document") && path[3] == "nfc" ->
                    user.documents[path[2]]?.let { nfc(it, JSONObject(String(body))) } ?: Answer(404, JSONObject().put("error", "unknown_document"))
                path.size == 4 && path.take(2) == listOf("user", "document") -> side(user, method, path[2], path[3], form)
                method == "GET" && path == listOf("user", "document_challenge") ->
                    Answer(200, JSONObject().put("challenge", (1..6).random().also { user.challenge = it }))
                method == "POST" && path == listOf("user", "selfie") -> selfie(user, form)
                method == "POST" && path == listOf("user", "authenticate") -> authenticate(user, form)
                method == "POST" && path == listOf("user", "other_trusted_document") -> otherTrustedDocument(user, form)
                method == "POST" && path == listOf("user", "event") -> {
                    user.events.add(JSONObject(String(body)))
                    Answer(200, JSONObject())
                }
                method == "GET" && path == listOf("user", "events") -> Answer(200, JSONObject().put("events", JSONArray(user.events)))
                else -> Answer(404, JSONObject().put("error", "not_found"))
            }
        }
    }

    private fun Map<String, ByteArray>.text(name: String) = this[name]?.let { String(it) } ?: ""

    private fun status(user: User) = JSONObject().put("user", JSONObject()
        .put("uploaded_face", user.uploadedFace)
        .put("uploaded_face_with_challenge", user.uploadedFaceWithChallenge)
        .put("selfie_attempts_left", settings.selfieLimit - user.selfieAttempts)
        .put("document_attempts_left", settings.documentLimit - user.documents.size)
        .put("documents", JSONArray(user.documents.values.map {
            JSONObject().put("documents", it.id).put("type", it.type).put("issuing_country", it.issuingCountry)
                .put("sides", JSONObject(it.accepted as Map<*, *>)).put("completed", it.completed).put("nfc", it.nfc != null)
        }))
        .put("other_trusted_documents", JSONArray(user.otherTrustedDocuments)))

    private fun clientConfig() = JSONObject()
        .put("features", JSONArray(settings.features.map { JSONObject().put("name", it).put("state", "enabled") }))
        .put("credentials_type", settings.credentialsType)

    private fun supportedDocuments(format: String?): JSONObject {
        val correspondences = JSONObject(COUNTRIES)
        val hierarchy = JSONObject().put("correspondences", correspondences)
        if (format == "country") {
            COUNTRIES.keys.forEach { country ->
                hierarchy.put(country, JSONObject().put("document_types", JSONArray(ISSUING_COUNTRIES.filter { country in it.value }.keys)))
            }
            return JSONObject().put("hierarchy", hierarchy)
                .put("document_recognition", JSONObject().put("issuing_countries", JSONArray(TEMPLATES.map { it.country }.distinct())))
        }
        ISSUING_COUNTRIES.filter { it.key != "passport" }.forEach { hierarchy.put(it.key, JSONObject().put("issuing_countries", JSONArray(it.value))) }
        return JSONObject().put("hierarchy", hierarchy)
    }

    /** The chip's data is kept when it is the document's: its number and dates are those read from the sides. */
    private fun nfc(document: Document, chip: JSONObject): Answer {
        val mismatch = listOf("document_number", "date_of_birth", "date_of_expiry").filter {
            document.data.has(it) && document.data.getString(it) != chip.optString(it)
        }
        if (mismatch.isNotEmpty()) return Answer(400, JSONObject().put("error", "nfc_mismatch").put("fields", JSONArray(mismatch)))
        document.nfc = chip
        return Answer(200, JSONObject().put("document_id", document.id))
    }

    private fun properties(type: String): Answer {
        if (type !in ISSUING_COUNTRIES) return Answer(400, JSONObject().put("error", "unknown_type"))
        val ratio = if (type == "passport") 0.7 else 0.63
        val result = JSONObject().put("sides", JSONArray(sidesOf(type)))
        sidesOf(type).forEach {
            result.put(it, JSONObject().put("aspect_ratio", ratio).put("needs_orientation_buttons", type == "healthinsurancecard"))
        }
        return Answer(200, result)
    }

    private fun createDocument(user: User, type: String, country: String): Answer {
        val countries = ISSUING_COUNTRIES[type] ?: return Answer(400, JSONObject().put("error", "unknown_type"))
        if (type != "passport" && country !in countries) return Answer(400, JSONObject().put("error", "invalid_issuing_country"))
        if (user.documents.size >= settings.documentLimit) return Answer(429, JSONObject().put("error", "document_limit"))
        val document = Document(UUID.randomUUID().toString(), type, country)
        user.documents[document.id] = document
        return Answer(200, JSONObject().put("document_id", document.id))
    }

    private fun side(user: User, method: String, id: String, side: String, form: Map<String, ByteArray>): Answer {
        val document = user.documents[id] ?: return Answer(404, JSONObject().put("error", "unknown_document"))
        if (side !in sidesOf(document.type)) return Answer(400, JSONObject().put("error", "unknown_side"))
        if (method == "DELETE") {
            document.accepted.remove(side)
            document.captures.remove(side)
            return Answer(200, JSONObject().put("side", side))
        }
        if (document.accepted[side] == true) return Answer(409, JSONObject().put("error", "side_exists"))
        val verdict = judge(form["image"], form.text("capture_region"))
        if (verdict != 200) return Answer(verdict, JSONObject().put("side", side).put("accepted", false))
        val captures = (document.captures[side] ?: 0) + 1
        document.captures[side] = captures
        if (form.text("manual") != "true" && captures < settings.autoCapturesPerSide) {
            return Answer(206, JSONObject().put("side", side).put("captures", captures))
        }
        document.accepted[side] = true
        return Answer(200, JSONObject().put("side", side).put("accepted", true).put("completed", document.completed))
    }

    /**
     * 200 when the region holds something printed; 213 an image that does not decode, 212 a
     * region outside the image, 214 a region too dark to read, 211 a blank region.
     */
    private fun judge(jpeg: ByteArray?, region: String): Int {
        val image = jpeg?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return 213
        val bounds = region.split(",").mapNotNull { it.trim().toIntOrNull() }
        val (left, top, right, bottom) = if (bounds.size == 4) bounds else listOf(0, 0, image.width, image.height)
        val x0 = left.coerceAtLeast(0)
        val y0 = top.coerceAtLeast(0)
        val x1 = right.coerceAtMost(image.width)
        val y1 = bottom.coerceAtMost(image.height)
        if (x1 - x0 < 16 || y1 - y0 < 16) return 212
        val (mean, deviation) = luminance(image, x0, y0, x1, y1)
        return when {
            mean < 30 -> 214
            deviation < 12 -> 211
            else -> 200
        }
    }

    private fun luminance(image: java.awt.image.BufferedImage, x0: Int, y0: Int, x1: Int, y1: Int): Pair<Double, Double> {
        var sum = 0.0
        var squares = 0.0
        var count = 0
        for (y in y0 until y1 step 2) for (x in x0 until x1 step 2) {
            val rgb = image.getRGB(x, y)
            val value = 0.299 * (rgb shr 16 and 0xFF) + 0.587 * (rgb shr 8 and 0xFF) + 0.114 * (rgb and 0xFF)
            sum += value
            squares += value * value
            count++
        }
        val mean = sum / count
        return Pair(mean, sqrt((squares / count - mean * mean).coerceAtLeast(0.0)))
    }

    /** The template whose colour is nearest the average of the frame's central half, if near enough. */
    private fun identify(jpeg: ByteArray?): JSONObject {
        val image = jpeg?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return JSONObject().put("identified", false)
        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0
        for (y in image.height / 4 until image.height * 3 / 4 step 2) for (x in image.width / 4 until image.width * 3 / 4 step 2) {
            val rgb = image.getRGB(x, y)
            // Dark print is left out, so the card's own colour counts.
            if ((rgb shr 16 and 0xFF) + (rgb shr 8 and 0xFF) + (rgb and 0xFF) < 180) continue
            r += rgb shr 16 and 0xFF
            g += rgb shr 8 and 0xFF
            b += rgb and 0xFF
            count++
        }
        if (count == 0) return JSONObject().put("identified", false)
        val average = Triple(r / count, g / count, b / count)
        val match = TEMPLATES.minByOrNull { it.distance(average) }?.takeIf { it.distance(average) < 60 }
            ?: return JSONObject().put("identified", false)
        return JSONObject().put("identified", true).put("type", match.type).put("issuing_country", match.country)
    }

    /** An MP4 file with media data, or an H.264 stream that starts with a start code and has a frame. */
    private fun isVideo(video: ByteArray?): Boolean {
        if (video == null || video.size < 16) return false
        if (video[0].toInt() == 0 && video[1].toInt() == 0 && video[2].toInt() == 0 && video[3].toInt() == 1) return true
        if (String(video, 4, 4) != "ftyp") return false
        var offset = 0
        while (offset + 8 <= video.size) {
            val size = ((video[offset].toInt() and 0xFF) shl 24) or ((video[offset + 1].toInt() and 0xFF) shl 16) or
                ((video[offset + 2].toInt() and 0xFF) shl 8) or (video[offset + 3].toInt() and 0xFF)
            if (String(video, offset + 4, 4) == "mdat") return size > 8
            if (size < 8) return false
            offset += size
        }
        return false
    }

    private fun selfie(user: User, form: Map<String, ByteArray>): Answer {
        if (user.selfieAttempts >= settings.selfieLimit) return Answer(429, JSONObject().put("error", "selfie_limit"))
        user.selfieAttempts++
        if (!isVideo(form["video"])) return Answer(422, JSONObject().put("error", "insufficient_faces"))
        val start = form.text("start").toIntOrNull()
        val duration = form.text("duration").toIntOrNull()
        val selfie = JSONObject().put("selfie_id", UUID.randomUUID().toString()).put("size", form["video"]!!.size)
        if (start != null && duration != null) {
            selfie.put("challenge", user.challenge).put("start", start).put("duration", duration)
            user.uploadedFaceWithChallenge = true
        } else {
            user.uploadedFace = true
        }
        user.selfies.add(selfie)
        return Answer(200, selfie)
    }

    private fun authenticate(user: User, form: Map<String, ByteArray>): Answer {
        if (!isVideo(form["video"])) return Answer(422, JSONObject().put("error", "insufficient_faces"))
        if (!user.uploadedFace) return Answer(400, JSONObject().put("error", "no_selfie"))
        val id = UUID.randomUUID().toString()
        user.authentications.add(id)
        return Answer(200, JSONObject().put("authentication_id", id))
    }

    private fun otherTrustedDocument(user: User, form: Map<String, ByteArray>): Answer {
        val document = form["document"]
        if (document == null || document.size < 5 || String(document, 0, 5) != "%PDF-") return Answer(400, JSONObject().put("error", "not_a_pdf"))
        val pages = Regex("/Type\\s*/Page[^s]").findAll(String(document, Charsets.ISO_8859_1)).count()
        val entry = JSONObject().put("name", form.text("category")).put("description", "$pages pages, ${document.size} bytes").put("state", "uploaded")
        user.otherTrustedDocuments.add(entry)
        return Answer(200, entry)
    }

    private class Template(val type: String, val country: String, val r: Int, val g: Int, val b: Int) {
        fun distance(c: Triple<Long, Long, Long>): Double =
            sqrt(((c.first - r) * (c.first - r) + (c.second - g) * (c.second - g) + (c.third - b) * (c.third - b)).toDouble())
    }

    companion object {
        /** The countries by their codes, with the ISO alpha-2 code each stands for. */
        val COUNTRIES = linkedMapOf("ESP" to "ES", "FRA" to "FR", "ITA" to "IT", "ROU" to "RO", "DEU" to "DE", "USA" to "US", "OTHER" to "other")
        val ISSUING_COUNTRIES = linkedMapOf(
            "idcard" to listOf("ESP", "FRA", "ITA", "ROU", "DEU", "OTHER"),
            "driverlicense" to listOf("ESP", "FRA", "ITA", "USA", "OTHER"),
            "residencepermit" to listOf("ESP", "FRA", "DEU", "OTHER"),
            "healthinsurancecard" to listOf("ESP", "DEU", "OTHER"),
            "passport" to COUNTRIES.keys.toList()
        )
        private val TEMPLATES = listOf(
            Template("idcard", "ESP", 0x42, 0xA5, 0xF5),
            Template("driverlicense", "ESP", 0xEF, 0x53, 0x50),
            Template("passport", "ESP", 0x8D, 0x6E, 0x63)
        )

        fun sidesOf(type: String) = if (type == "passport") listOf("front") else listOf("front", "back")

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull() ?: System.getProperty("port") ?: "8080"
            val server = OnboardingStubServer(port.toInt()).start()
            println("Onboarding stub server on ${server.url}; make a user with: curl -X POST ${server.url}users")
        }
    }
}

/** Reads a multipart/form-data body into its parts by name. */
object Multipart {
    fun parse(contentType: String, body: ByteArray): Map<String, ByteArray> {
        val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray()
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val headersStart = start + boundary.size + 2
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            val next = indexOf(body, boundary, headersStart)
            if (headersEnd < 0 || next < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headersEnd + 4, next - 2)
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
