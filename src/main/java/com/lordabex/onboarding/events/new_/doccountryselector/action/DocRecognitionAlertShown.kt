/*
 * Event that carries alert feedback text under the alert_feedback key.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocRecognitionAlertShown(var alert_feedback: String): Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("alert_feedback" to this.alert_feedback)
    }
}
