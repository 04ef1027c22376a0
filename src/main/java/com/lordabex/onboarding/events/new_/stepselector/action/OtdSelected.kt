package com.lordabex.onboarding.events.new_.stepselector.action

import com.lordabex.onboarding.events.Event

/**
 * Action: OTD has been selected and the step selector will close next
 */
class OtdSelected(var status: String) : Event(eventVersion = 2) {

    /**
     * Only status is reported, and a new map is built per call.
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("status" to status)
}
