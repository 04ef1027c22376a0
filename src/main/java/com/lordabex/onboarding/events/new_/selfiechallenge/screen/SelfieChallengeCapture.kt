package com.lordabex.onboarding.events.new_.selfiechallenge.screen

import com.lordabex.onboarding.events.Event

/**
 * Screen that will request the user to press the shutter to take a selfie in order to start the
 * challenge or continue it after taking a picture
 */
class SelfieChallengeCapture : Event(eventVersion = 2)
