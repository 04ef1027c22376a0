/*
 * Returns the capture screen to its start: the check animation is hidden and the progress bar and
 * its counter are zeroed.
 */
package com.lordabex.onboarding.ui.view.document

import android.view.View

@Suppress("DuplicatedCode")
internal class ResetProgressAction(private val activity: AnyDocumentCaptureActivity) : () -> Unit {
    override fun invoke() {
        activity.imageViewCheckAnimation.visibility = View.INVISIBLE
        activity.progressBar.progress = 0
        activity.progressCount = 0
    }
}
