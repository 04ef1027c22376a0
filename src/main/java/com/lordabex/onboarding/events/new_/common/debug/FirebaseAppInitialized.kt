/*
 * Event for an initialized Firebase app: passes 2 to Event; description, default empty, goes under
 * "description".
 */
package com.lordabex.onboarding.events.new_.common.debug

import com.lordabex.onboarding.events.Event

class FirebaseAppInitialized(var description: String = "") : Event(2) {


    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["description"] = description

        return attr
    }
}
