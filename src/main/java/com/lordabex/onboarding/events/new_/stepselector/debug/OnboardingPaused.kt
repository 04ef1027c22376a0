package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates the onboarding goes to pause state
 */
class OnboardingPaused(eventVersion: Int) : Event(
    eventVersion = eventVersion
)
