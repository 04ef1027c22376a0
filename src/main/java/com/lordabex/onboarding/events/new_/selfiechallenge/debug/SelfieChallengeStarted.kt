/*
 * Version 2 debug event marking a selfie challenge as started.
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import com.lordabex.onboarding.events.Event

/**
 * Debug: Indicates the challenge it started
 */
class SelfieChallengeStarted(var challenge: Int) : Event(eventVersion = 2) {

    /**
     * Challenge is read at call time, so a later reassignment shows up here.
     */
    override fun getAttributes(): Map<String, Any> = mutableMapOf("challenge" to challenge)
}
