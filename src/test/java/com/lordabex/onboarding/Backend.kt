/*
 * Starts an in-process stub server for a test and pumps Robolectric's main looper until
 * asynchronous work has finished. start points AliceUrl.onboarding at the new server, so it must
 * run before the code under test builds its requests. await and every test wait build on
 * idleUntil, which shares its one-minute limit with all of them. cardJpeg and mp4 build the media
 * bytes that tests upload.
 */
package com.lordabex.onboarding

import android.os.Looper
import com.lordabex.onboarding.stubserver.OnboardingStubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Test helpers: the stub server in-process, and waiting for callbacks on the main looper. */
object Backend {
    fun start(settings: OnboardingStubServer.Settings = OnboardingStubServer.Settings()): OnboardingStubServer {
        val server = OnboardingStubServer(0, settings).start()
        AliceUrl.onboarding = server.url
        return server
    }

    /**
     * Runs the main looper until [done] holds, for at most a minute. With [inRealTime] the
     * looper's clock moves as the real one does, so delayed work runs as it would on a device.
     */
    fun idleUntil(inRealTime: Boolean = false, done: () -> Boolean) {
        // The deadline is checked before each round, so a condition that never holds fails the
        // test with "timed out" instead of hanging it.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        var last = System.nanoTime()
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            val now = System.nanoTime()
            // Moving the looper clock forward by the real time since the last round lets
            // postDelayed work come due. Plain idle() runs only what is already due.
            if (inRealTime) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last))
            else shadowOf(Looper.getMainLooper()).idle()
            last = now
            // The short sleep gives server and network threads time to deliver before the next
            // check.
            Thread.sleep(5)
        }
    }

    /** Calls [call] and returns what its callback gets, checking that it came once on the main thread. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val results = ArrayList<T>()
        call {
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            results.add(it)
        }
        idleUntil { results.isNotEmpty() }
        // One more idle after the first result runs anything else already posted, so a second
        // callback would be caught by the size check below.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.size == 1)
        return results[0]
    }

    /** A JPEG of [width] x [height]: a card of [color] with dark print on it, on a grey background. */
    fun cardJpeg(width: Int = 640, height: Int = 480, color: Int = 0x42A5F5, print: Boolean = true): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(color)
        g.fillRect(0, 0, width, height)
        if (print) {
            g.color = java.awt.Color.BLACK
            // Bars 8 pixels high start every 24 rows, 40 pixels in from each side. At the default
            // 480 rows, y runs 20, 44, … 452, which gives 19 bars.
            for (y in 20 until height - 20 step 24) g.fillRect(40, y, width - 80, 8)
        }
        g.dispose()
        return ByteArrayOutputStream().use { ImageIO.write(image, "jpg", it); it.toByteArray() }
    }

    /** The smallest MP4 the server takes for a video: an ftyp box and a non-empty mdat box. */
    fun mp4(): ByteArray = box("ftyp", "isom".toByteArray() + ByteArray(4)) + box("mdat", ByteArray(64) { it.toByte() })

    private fun box(type: String, payload: ByteArray): ByteArray {
        val size = payload.size + 8
        // An MP4 box is a 4-byte big-endian size that counts its own 8-byte header, then the
        // 4-character type, then the payload. Here the ftyp box is 16 bytes and the mdat box 72,
        // so mp4() returns 88 bytes.
        return byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()) + type.toByteArray() + payload
    }
}
