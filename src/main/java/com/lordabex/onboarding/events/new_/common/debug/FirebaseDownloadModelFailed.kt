/*
 * Event for a failed Firebase model download: passes 2 to Event; error, default empty, goes under
 * "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import com.lordabex.onboarding.events.Event

class FirebaseDownloadModelFailed(var error: String = "") : Event(2) {

    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["error"] = error

        return attr
    }

}
