/*
 * Debug event that carries a face detector error message as its only attribute, "error".
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

class SelfieFaceDetectorFailed(
        var error: String
): Event(2) {

    override fun getAttributes(): MutableMap<String, Any> = mutableMapOf(
            "error" to error
    )
}
