/*
 * Version 2 debug event marking a selfie challenge as completed.
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates the challenge completed
 */
class SelfieChallengeCompleted(var challenge: Int) : Event(eventVersion = 2) {

    /**
     * Each call builds a new one-entry map from the challenge's value at that moment.
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("challenge" to challenge)
}
