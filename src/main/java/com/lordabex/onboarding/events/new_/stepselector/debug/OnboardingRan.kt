package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: The onboarding has started the UI stages config request
 */
class OnboardingRan(var config: Map<String, Any>, eventVersion: Int) : Event(
    eventVersion = eventVersion
) {

    /**
     * The whole config map is nested under one key, placed by reference.
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("config" to config)
}
