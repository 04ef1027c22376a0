package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates the onboarding process succeeded
 */
class OnboardingSucceeded(eventVersion: Int) : Event(
    eventVersion = eventVersion
)
