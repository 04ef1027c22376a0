/*
 * Helpers of the document capture screen: a one-shot layout pass that places the bottom info text,
 * and the two endings that set the activity's result with the captured JPEG and then finish it.
 * The 409 ending reuses the success ending, so both give the same result shape.
 */
package com.lordabex.onboarding.activities.document

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.client.ResponseMessage

/**
 * Centres the bottom info text, once, between the logo and what is above it below the guides: the
 * orientation icons when they show, else the guides' progress bar (the content's own ProgressBar).
 */
internal class GlobalLayoutListener(
    private val layoutAliceImage: ImageView,
    private val activity: DocumentCapturerActivity,
    private val layoutCardOrientationIcons: ConstraintLayout,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first so that the placement runs once, on the first layout pass that reaches it.
        layoutAliceImage.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val above = if (layoutCardOrientationIcons.visibility == View.VISIBLE) layoutCardOrientationIcons
        else content.children.firstOrNull { it is ProgressBar } ?: layoutCardOrientationIcons
        val top = above.y + above.height
        // This is midway between that bottom edge and the logo's top: with above at y 400 and
        // height 100 and the logo at y 900, bottomY is 700, and a text 40 high then gets y 680.
        val bottomY = top + (layoutAliceImage.y - top) / 2
        val text = activity.bottomInfoTextView ?: return
        text.y = bottomY - text.height / 2
    }
}

/** Ends the capture of an accepted side: the result, with the JPEG under the side's key. */
internal class SendDocumentSuccessCallback(
    private val activity: DocumentCapturerActivity,
    private val response: OnboardingClient.Response,
    private val image: ByteArray
) : () -> Unit {
    override fun invoke() {
        activity.setResult(Activity.RESULT_OK, activity.createIntentResponse(response).putExtra(activity.documentSide.description(), image))
        activity.finish()
    }
}

/** Ends the capture of a side the server holds already (409) as an accepted one. */
internal class SendDocumentDataExistsCallback(
    private val activity: DocumentCapturerActivity,
    private val response: OnboardingClient.Response.Failure,
    private val image: ByteArray
) : () -> Unit {
    override fun invoke() = SendDocumentSuccessCallback(
        activity, OnboardingClient.Response.Success(ResponseMessage(response.error.statusCode, response.error.message)), image
    ).invoke()
}
