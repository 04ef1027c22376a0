/*
 * Event for a canceled onboarding command: passes 2 to Event and reports its type under the "type"
 * key.
 */
package com.lordabex.onboarding.events.new_.commands.debug

import com.lordabex.onboarding.events.Event

class OnboardingCommandCanceled(
        var type: String
) : Event(2) {

    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["type"] = type

        return attr
    }
}
