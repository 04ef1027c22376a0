package com.lordabex.onboarding.events.new_.stepselector.action

import com.lordabex.onboarding.events.Event

/**
 * Action: A document type has been selected and the step selector will close next
 */
class DocSelected(var docType: String, var status: String) : Event(eventVersion = 2) {

    /**
     * Keys use snake_case, so docType appears as doc_type in the attributes.
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("doc_type" to docType, "status" to status)
}
