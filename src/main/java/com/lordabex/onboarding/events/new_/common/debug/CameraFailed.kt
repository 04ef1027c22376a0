/*
 * Event for a camera failure: passes 2 to Event; error defaults to empty and is still reported
 * under "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import com.lordabex.onboarding.events.Event

class CameraFailed(var error: String = "")
    : Event(2)  {

        override fun getAttributes(): MutableMap<String, Any> {
            val attr : MutableMap<String, Any> = mutableMapOf()

            attr["error"] = error

            return attr
        }
    }
