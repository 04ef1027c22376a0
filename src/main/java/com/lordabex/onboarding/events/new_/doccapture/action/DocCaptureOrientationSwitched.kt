/*
 * Event that carries a mode and an orientation string and exposes both as attributes.
 */
package com.lordabex.onboarding.events.new_.doccapture.action

import com.lordabex.onboarding.events.Event

class DocCaptureOrientationSwitched(var mode: String, var orientation: String): Event(2){
    /**
     * Builds a fresh map on each call, so it reflects the current values of the vars.
     */
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("mode" to this.mode, "orientation" to this.orientation)
    }
}
