package com.lordabex.onboarding.events.new_.stepselector.action

import com.lordabex.onboarding.events.Event

/**
 * Action: A selfie type has been selected and the step selector will close next
 */
class SelfieSelected(var selfieType: String, var status: String) :
    Event(eventVersion = 2) {

    /**
     * selfieType goes under key selfie_type, and both values are read on every call.
     */
    override fun getAttributes(): Map<String, Any> =
        mutableMapOf("selfie_type" to selfieType, "status" to status)
}
