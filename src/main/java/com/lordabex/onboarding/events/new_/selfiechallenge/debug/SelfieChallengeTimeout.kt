package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: The challenge has timed out
 */
class SelfieChallengeTimeout : Event(eventVersion = 2)
