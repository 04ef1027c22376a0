/*
 * Exercises the selfie capturers and the selfie commands on Robolectric, against a stub server and
 * a front camera fed with frames. encoder() must be registered before a capturer starts recording.
 * shoot() then presses the shutter and feeds frames until the capturer finishes or shows an alert.
 * Results are read from each activity's result, and from the stub server's user record through the
 * user getter. stepSelector() can swap in a new server with other settings; the token and the user
 * getter follow it because both go through the server field.
 */
package com.lordabex.onboarding

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.widget.FrameLayout
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.stubserver.OnboardingStubServer
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import com.lordabex.onboarding.ui.view.SelfieWithChallengeCapturerActivity
import com.lordabex.onboarding.ui.view.status.StatusActivity
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.lordabex.onboarding.ux.UXMaskView
import com.tallelia.CommandAddSelfieActivity
import com.tallelia.CommandAuthenticateActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class SelfieTest {
    /**
     * A var because stepSelector() may replace it with a server built from other settings.
     */
    private var server = Backend.start()
    private val token = server.createUser()
    private val user get() = server.users[token]!!

    @After
    fun stop() = server.stop()

    /** The device's encoder: each frame becomes an H.264 access unit, or nothing when [empty]. */
    private fun encoder(empty: Boolean = false) {
        // Registered for video/avc, with an input buffer sized for one frame at 1.5 bytes per
        // pixel of Frames.WIDTH by Frames.HEIGHT. Each non-empty input writes a seven-byte unit
        // that includes the input's first and last byte. With empty set nothing is written, so the
        // upload carries no frames.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(Frames.WIDTH * Frames.HEIGHT * 3 / 2, 64) { input, output ->
            if (!empty && input.hasRemaining()) output.put(byteArrayOf(0, 0, 0, 1, 0x65, input.get(), input.get(input.limit() - 1)))
            // The whole input is marked as read whether or not a unit was written.
            input.position(input.limit())
        })
    }

    private fun stepSelector(stage: String, settings: OnboardingStubServer.Settings? = null): StatusActivity {
        if (settings != null) {
            // The new server listens on port 0, and the app is pointed at its URL through
            // AliceUrl.onboarding. The same token is registered on it as a new User, so the user
            // getter keeps working.
            server.stop()
            server = OnboardingStubServer(0, settings).start()
            AliceUrl.onboarding = server.url
            server.users[token] = OnboardingStubServer.User(token)
        }
        // The capturers need a front-facing camera.
        Frames.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val status = Host.stepSelector(token, "stage" to stage)
        // The first row is the only configured stage.
        Host.click(Host.rows(status, R.id.onboarding_stages)[0])
        return status
    }

    /** Takes a selfie with the shutter: the camera's frames are recorded and the video uploaded. */
    private fun shoot(capturer: Activity) {
        Host.idle()
        // Only a visible shutter counts, since the challenge capturer and the retry alert may hide
        // it.
        val shutter = Host.find(capturer.window.decorView) { it.contentDescription == "shutter" && it.visibility == View.VISIBLE }!!
        Host.click(shutter)
        Backend.idleUntil {
            // Frames are fed only while the capturer is still open and no alert shows, and feeding
            // stops as soon as either ends the recording.
            if (!capturer.isFinishing && Host.latestDialog()?.isShowing != true) Frames.feed(capturer, Frames.stripes())
            capturer.isFinishing || Host.latestDialog()?.isShowing == true
        }
    }

    @Test
    fun theSelfieStageRecordsAndUploadsAVideo() {
        encoder()
        val status = stepSelector("SELFIE")
        val capturer = Host.next(status, SelfieCapturerActivity::class.java).get()
        shoot(capturer)
        assertEquals(Activity.RESULT_OK, shadowOf(capturer).resultCode)
        assertTrue(user.uploadedFace)
        Host.returnResult(capturer, status)
        Backend.idleUntil { status.findViewById<View>(R.id.button_start_onboarding).visibility == View.VISIBLE }
    }

    @Test
    fun backFromTheBackgroundOneCameraAndOneShutterRemainAndTheSelfieUploads() {
        encoder()
        val screen = Host.next(stepSelector("SELFIE"), SelfieCapturerActivity::class.java)
        val capturer = screen.get()
        Host.idle()
        // The camera held before the pause must be released on pause, and a new one must be
        // previewing after resume.
        val first = Frames.cameraOf(capturer)
        screen.pause().resume()
        Host.idle()
        assertTrue(shadowOf(first).isReleased)
        assertTrue(shadowOf(Frames.cameraOf(capturer)).isPreviewing)
        assertEquals(1, capturer.findViewById<FrameLayout>(R.id.cameraPreview).childCount)
        // The lambda returns false, so the whole tree is walked and every shutter collected. A
        // second shutter or preview would mean resume built the screen again.
        val shutters = mutableListOf<View>().also { shutters ->
            Host.find(capturer.window.decorView) { if (it.contentDescription == "shutter") shutters.add(it); false }
        }
        assertEquals(1, shutters.size)
        shoot(capturer)
        assertTrue(user.uploadedFace)
    }

    @Test
    fun anEmptyVideoBringsTheInsufficientFacesAlertWithRetry() {
        encoder(empty = true)
        val capturer = Host.next(stepSelector("SELFIE"), SelfieCapturerActivity::class.java).get()
        shoot(capturer)
        val alert = Host.latestDialog()!!
        // An empty video brings an alert whose positive button retries. After it the shutter is
        // shown again and nothing has been stored.
        assertTrue(Host.texts(alert.window!!.decorView).contains("Face not detected"))
        Host.press(alert, DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.find(capturer.window.decorView) { it.contentDescription == "shutter" && it.visibility == View.VISIBLE } != null)
        assertTrue(!user.uploadedFace)
    }

    @Test
    fun pastTheSelfieLimitTheOnboardingEndsWithSelfieLimitReached() {
        encoder()
        // A server with a limit of 1 replaces the default one before the stage opens.
        val status = stepSelector("SELFIE", OnboardingStubServer.Settings(selfieLimit = 1))
        val capturer = Host.next(status, SelfieCapturerActivity::class.java).get()
        // Set after the capturer opens, so this user's one allowed attempt is already used when
        // the upload arrives.
        user.selfieAttempts = 1
        shoot(capturer)
        Host.returnResult(capturer, status)
        // The step selector ends the whole flow with ONBOARDING_ERROR and the error in the
        // onboardingError extra.
        assertEquals(ONBOARDING_ERROR, shadowOf(status).resultCode)
        assertTrue(shadowOf(status).resultIntent.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.SelfieLimitReachedError)
    }

    @Test
    fun theChallengeComesFromTheServerAndTheVideoCarriesItsStartAndDuration() {
        encoder()
        val capturer = Host.next(stepSelector("SELFIE_WITH_CHALLENGE"), SelfieWithChallengeCapturerActivity::class.java).get()
        // Waits until the server has issued a challenge, idling the main looper on each check.
        Backend.idleUntil { Host.idle(); user.challenge != null }
        fun masks() = mutableListOf<UXMaskView>().also { masks ->
            Host.find(capturer.window.decorView) { if (it is UXMaskView) masks.add(it); false }
        }
        // Frames are fed until the two masks of the challenge appear.
        Backend.idleUntil {
            Frames.feed(capturer, Frames.stripes())
            masks().size == 2
        }
        // The challenge picks the left edge of the first mask by cycling through three fractions
        // of the screen width. For example, challenge 5 gives index (5 - 1) % 3 = 1, which is 0.25
        // of the width.
        val x = listOf(0.04f, 0.25f, 0.45f)[(user.challenge!! - 1) % 3]
        assertEquals((x * capturer.resources.displayMetrics.widthPixels).toInt(), masks()[0].guidesRect.left)
        // Feeding continues until the capturer ends by itself, without a shutter tap.
        Backend.idleUntil {
            if (!capturer.isFinishing) Frames.feed(capturer, Frames.stripes())
            capturer.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capturer).resultCode)
        val selfie: JSONObject = user.selfies.single()
        assertEquals(user.challenge, selfie.getInt("challenge"))
        // The uploaded selfie carries the challenge together with a positive start and a
        // non-negative duration.
        assertTrue(selfie.getInt("start") > 0 && selfie.getInt("duration") >= 0)
        assertTrue(user.uploadedFaceWithChallenge)
    }

    /**
     * Starts a command activity with the token extra. It then waits until the activity has either
     * finished, as on a bad token, or started its capturer for a result.
     */
    private fun <T : Activity> command(type: Class<T>, token: String): T {
        encoder()
        Frames.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val command = Host.start(type, Intent().putExtra("userToken", token)).get()
        Backend.idleUntil { command.isFinishing || shadowOf(command).peekNextStartedActivityForResult() != null }
        return command
    }

    @Test
    fun addSelfieAndAuthenticateCommandsSucceedOnceUploaded() {
        val addSelfie = command(CommandAddSelfieActivity::class.java, token)
        // Host.nextWithCamera opens the capturer that the command started.
        val selfie = Host.nextWithCamera(addSelfie, SelfieCapturerActivity::class.java).get()
        shoot(selfie)
        Host.returnResult(selfie, addSelfie)
        assertTrue(Host.commandResult(addSelfie) is OnboardingCommandResult.Success)

        val authenticate = command(CommandAuthenticateActivity::class.java, token)
        val capturer = Host.nextWithCamera(authenticate, SelfieCapturerActivity::class.java).get()
        shoot(capturer)
        Host.returnResult(capturer, authenticate)
        val success = Host.commandResult(authenticate) as OnboardingCommandResult.Success
        // The command's success response holds the same authentication_id that the server
        // recorded.
        assertEquals(user.authentications.single(), JSONObject(success.response!!.content).getString("authentication_id"))
    }

    @Test
    fun commandsFailOnAnUnknownTokenAndCancelOnBack() {
        // An unknown token ends the command before any capturer opens.
        val failure = Host.commandResult(command(CommandAddSelfieActivity::class.java, "unknown")) as OnboardingCommandResult.Failure
        assertTrue(failure.error is OnboardingError.InvalidUserToken)
        val authenticate = command(CommandAuthenticateActivity::class.java, token)
        val capturer = Host.nextWithCamera(authenticate, SelfieCapturerActivity::class.java).get()
        // Backing out of the capturer makes the command report Cancel.
        capturer.onBackPressed()
        Host.returnResult(capturer, authenticate)
        assertTrue(Host.commandResult(authenticate) is OnboardingCommandResult.Cancel)
    }
}
