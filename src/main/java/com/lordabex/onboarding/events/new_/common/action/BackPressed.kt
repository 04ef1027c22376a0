/*
 * Event for a back press: passes 2 to Event and reports the screen under the "screen" key.
 */
package com.lordabex.onboarding.events.new_.common.action

import com.lordabex.onboarding.events.Event

class BackPressed(var screen : String) : Event(2) {

    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["screen"] = screen

        return attr
    }
}
