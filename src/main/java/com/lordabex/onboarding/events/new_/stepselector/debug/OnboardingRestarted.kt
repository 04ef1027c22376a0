package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Signals an onboarding restart has taken place
 */
class OnboardingRestarted(eventVersion: Int) : Event(
    eventVersion = eventVersion
)
