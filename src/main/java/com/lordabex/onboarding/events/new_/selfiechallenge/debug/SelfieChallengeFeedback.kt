package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates the feedback messages prompted by the proof recorder while a challenge if active
 * as well as all the actions performed during it
 */
class SelfieChallengeFeedback(
    var selfieDetections: HashMap<String, Int>,
    var documentDetections: HashMap<String, Int>,
    var userFeedback: List<HashMap<String, Any?>>
) : Event(
    eventVersion = 2
) {

    /**
     * Keys are kept as written here, mixing camelCase and snake_case. The maps are put in by
     * reference, so later edits to them show through.
     */
    override fun getAttributes(): Map<String, Any> =
        mutableMapOf(
            "selfieDetections" to selfieDetections,
            "documentDetections" to documentDetections,
            "user_feedback" to userFeedback
        )
}
