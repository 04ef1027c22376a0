/*
 * Event that reports a flash switch, exposing its free-form status string under "status".
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

class OtdFlashSwitched(
        var status: String
): Event(2) {

    override fun getAttributes(): MutableMap<String, Any> = mutableMapOf(
        "status" to status
    )
}
