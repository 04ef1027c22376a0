package com.lordabex.onboarding.events.new_.stepselector.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: All of the stages configured have passed
 */
class OnboardingStagesCompleted(eventVersion: Int) : Event(
    eventVersion = eventVersion
)
