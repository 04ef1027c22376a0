/*
 * Debug event that bundles per-type detection counts with a list of user feedback entries.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

class SelfieFeedback(
        var detectionsTypeCounter: HashMap<String, Int>,
        var userFeedback: List<HashMap<String, Any?>>
): Event(2) {

    /**
     * The map holds the same collections that were passed in, not copies, so later mutations show
     * up.
     */
    override fun getAttributes(): MutableMap<String, Any> = mutableMapOf(
        "detections_type_counter" to detectionsTypeCounter,
        "user_feedback" to userFeedback
    )
}
