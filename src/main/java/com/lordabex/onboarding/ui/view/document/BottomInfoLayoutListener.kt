/*
 * Places the bottom info text midway between an upper anchor and the image, once the layout is
 * done. The anchor is the orientation icons when the config needs them, otherwise the activity's
 * progress bar.
 */
package com.lordabex.onboarding.ui.view.document

import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

@Suppress("DuplicatedCode")
internal class BottomInfoLayoutListener(
    private val layoutAliceImage: ImageView,
    private val config: AnyDocumentViewConfig,
    private val layoutCardOrientationIcons: ConstraintLayout,
    private val activity: AnyDocumentCaptureActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregisters itself first, so it runs only after the first layout pass.
        layoutAliceImage.viewTreeObserver.removeGlobalOnLayoutListener(this)
        val heightLogo = if (config.needsOrientationButtons) {
            layoutCardOrientationIcons.y + layoutCardOrientationIcons.height
        } else {
            activity.progressBar.y + activity.progressBar.height
        }

        // This is the midpoint of the gap. For example, an anchor bottom of 400 and an image top
        // of 800 give 600.
        val bottomY =
            heightLogo + ((layoutAliceImage.y - heightLogo) / 2)

        // Subtracting half the text height puts the centre of the text at bottomY.
        activity.bottomInfoTextView?.y = bottomY - activity.bottomInfoTextView?.height!! / 2
    }
}
