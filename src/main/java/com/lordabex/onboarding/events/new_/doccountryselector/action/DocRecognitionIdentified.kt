/*
 * Event that carries a template string as its only attribute, keyed template.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocRecognitionIdentified(var template: String): Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("template" to this.template)
    }
}
