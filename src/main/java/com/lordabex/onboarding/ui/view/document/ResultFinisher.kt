/*
 * Closes the capture activity with a success result, passing back the activity's own intent.
 */
package com.lordabex.onboarding.ui.view.document

import android.app.Activity

internal class ResultFinisher(private val activity: AnyDocumentCaptureActivity) : () -> Unit {
    override fun invoke() {
        activity.setResult(Activity.RESULT_OK, activity.intent)
        activity.finish()
    }
}
