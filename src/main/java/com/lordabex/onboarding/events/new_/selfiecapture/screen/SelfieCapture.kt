package com.lordabex.onboarding.events.new_.selfiecapture.screen

import com.lordabex.onboarding.events.Event

/**
 * Screen that will show a context while taking a selfie to guide the user through the challenge it
 * started or retrying
 */
class SelfieCapture : Event(eventVersion = 2)
