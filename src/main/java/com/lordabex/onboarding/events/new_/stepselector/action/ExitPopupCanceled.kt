package com.lordabex.onboarding.events.new_.stepselector.action

import com.lordabex.onboarding.events.Event

/**
 * Action: A popup to ask confirmation when tapping on the back button whilst the user is on the
 * step selector will be shown indicating the user can cancel it or definitely exit the flow
 */
class ExitPopupCanceled : Event(eventVersion = 2)
