/*
 * Event that reports a detector implementation name and an error string as attributes.
 */
package com.lordabex.onboarding.events.new_.doccapture.debug

import com.lordabex.onboarding.events.Event

class DocumentDetectorHasFailed(var documentDetectorImplementation: String, var error: String) : Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        // The first key is camelCase, unlike the snake_case keys in the other events here.
        return mutableMapOf("documentDetectorImplementation" to this.documentDetectorImplementation, "error" to this.error)
    }
}
