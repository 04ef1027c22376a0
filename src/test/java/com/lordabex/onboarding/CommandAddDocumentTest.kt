/*
 * Runs CommandAddDocumentActivity, which captures one document side, against the stub server and
 * checks the OnboardingCommandResult it finishes with. command starts it for the front of a
 * Spanish ID card and waits until it either finishes on its own or launches its next screen. From
 * there the tests walk through the permission screen and DocumentCapturerActivity with Host.
 * Camera frames come from Frames, and the server's record shows whether the side was accepted.
 */
package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.lordabex.onboarding.activities.OnboardingPermissionsManager
import com.lordabex.onboarding.activities.document.DocumentCapturerActivity
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.tallelia.CommandAddDocumentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommandAddDocumentTest {
    private val server = Backend.start()
    private val token = server.createUser()

    @After
    fun stop() = server.stop()

    private fun command(token: String, documentId: String): CommandAddDocumentActivity {
        Frames.addCamera()
        val intent = Intent().putExtra("userToken", token).putExtra("documentId", documentId).putExtra("type", "IDCARD")
            .putExtra("side", "FRONT").putExtra("issuingCountry", "ESP")
        val command = Host.start(CommandAddDocumentActivity::class.java, intent).get()
        // An unknown token ends the command without starting anything, so either outcome ends the
        // wait.
        Backend.idleUntil { command.isFinishing || shadowOf(command).peekNextStartedActivityForResult() != null }
        return command
    }

    private fun documentId() = Backend.await<OnboardingClient.Response> {
        OnboardingClient(token).createDocument(DocumentConfig(DocumentType.IDCARD, null, "ESP", "ESP", null), it)
    }.let { org.json.JSONObject((it as OnboardingClient.Response.Success).message.content).getString("document_id") }

    @Test
    fun theSideIsCapturedAndUploaded() {
        val id = documentId()
        val command = command(token, id)
        val capturer = Host.nextWithCamera(command, DocumentCapturerActivity::class.java).get()
        Host.idle()
        // Real-time idling lets delayed work in the capturer run between frames. Frames are fed
        // only while the capturer is still open, since cameraOf needs its camera.
        Backend.idleUntil(inRealTime = true) {
            if (!capturer.isFinishing) Frames.feed(capturer, Frames.stripes())
            capturer.isFinishing
        }
        Host.returnResult(capturer, command)
        assertTrue(Host.commandResult(command) is OnboardingCommandResult.Success)
        assertEquals(true, server.users[token]!!.documents[id]!!.accepted["front"])
    }

    @Test
    fun anUnknownTokenFails() {
        // With the token "unknown" the command finishes with an InvalidUserToken failure.
        val failure = Host.commandResult(command("unknown", "none")) as OnboardingCommandResult.Failure
        assertTrue(failure.error is OnboardingError.InvalidUserToken)
    }

    @Test
    fun backCancels() {
        val command = command(token, documentId())
        val capturer = Host.nextWithCamera(command, DocumentCapturerActivity::class.java).get()
        capturer.onBackPressed()
        Host.returnResult(capturer, command)
        assertTrue(Host.commandResult(command) is OnboardingCommandResult.Cancel)
    }

    @Test
    fun aRefusedCameraCancels() {
        val command = command(token, documentId())
        val permission = Host.next(command, OnboardingPermissionsManager::class.java).get()
        // Answering the permission request with DENIED and returning the screen's result makes the
        // command finish with Cancel.
        permission.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.returnResult(permission, command)
        assertTrue(Host.commandResult(command) is OnboardingCommandResult.Cancel)
    }

    @Test
    fun belowApi23TheCameraIsGrantedAtInstallAndTheCaptureOpens() {
        val command = command(token, documentId())
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is lowered to 22 only while the permission screen is created. The finally block
        // restores it so later code runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        val permission = try {
            Host.next(command, OnboardingPermissionsManager::class.java).get()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        Host.returnResult(permission, command)
        // Even with no grant given, the permission screen's result still leads the command to
        // start DocumentCapturerActivity. Host.next throws if it did not.
        Host.next(command, DocumentCapturerActivity::class.java)
    }
}
