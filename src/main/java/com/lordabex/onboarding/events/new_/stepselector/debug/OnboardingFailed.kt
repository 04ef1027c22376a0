/*
 * Debug event for an unexpected failure; unlike the fixed-version events, the caller picks its
 * version.
 */
package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates an unexpected failure occured
 */
class OnboardingFailed(var error: String, eventVersion: Int) : Event(
    eventVersion = eventVersion
) {

    /**
     * The map holds just the error text, under the key "error".
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("error" to error)
}
