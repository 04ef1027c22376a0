package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: The UI stages config request has failed
 */
class OnboardingConfigFailed(eventVersion: Int) : Event(eventVersion = eventVersion)
