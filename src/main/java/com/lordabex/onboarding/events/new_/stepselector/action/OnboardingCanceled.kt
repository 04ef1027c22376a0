package com.lordabex.onboarding.events.new_.stepselector.action

import com.lordabex.onboarding.events.Event

/**
 * Action: User canceled the onboarding after tapping the confirmation button on the popup
 */
class OnboardingCanceled(
    eventVersion: Int
) : Event(
    eventVersion = eventVersion
)
