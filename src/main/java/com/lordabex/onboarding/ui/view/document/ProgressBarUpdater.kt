/*
 * Animates the activity's progress bar every 20 ms toward the limit for its state. State 1 stops
 * at 33, state 2 at 66 and state 3 at 100.
 */
package com.lordabex.onboarding.ui.view.document

@Suppress("DuplicatedCode")
internal class ProgressBarUpdater(
    private val stateProgressBar: Int,
    private val activity: AnyDocumentCaptureActivity,
) : Runnable {

    override fun run() {
        if (stateProgressBar == 1 && activity.progressCount < 33) {
            activity.progressCount++
            activity.progressBar.progress = activity.progressCount
        }

        if (stateProgressBar == 2 && activity.progressCount < 66) {
            activity.progressCount++
            activity.progressBar.progress = activity.progressCount
        }
        if (stateProgressBar == 3 && activity.progressCount < 100) {
            // State 3 adds two per tick, so starting from 66 the bar reaches 100 in 17 ticks.
            activity.progressCount += 2
            activity.progressBar.progress = activity.progressCount
        }

        // Reposting depends only on the count, so it stops once the count reaches 100.
        if (activity.progressCount <= 99) {
            activity.mainHandler.postDelayed(this, 20)
        }
    }
}
