/*
 * Event for a failed onboarding command: passes 2 to Event and reports type and error under "type"
 * and "error".
 */
package com.lordabex.onboarding.events.new_.commands.debug

import com.lordabex.onboarding.events.Event

class OnboardingCommandFailed(var type: String, var error:String
) : Event(2) {

    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["type"] = type
        attr["error"] = error

        return attr
    }
}
