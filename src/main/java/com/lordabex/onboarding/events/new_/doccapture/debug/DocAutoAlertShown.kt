/*
 * Event that reports a per-type detection counter and an alert feedback string as attributes.
 */
package com.lordabex.onboarding.events.new_.doccapture.debug

import com.lordabex.onboarding.events.Event

class DocAutoAlertShown(var detectionsTypeCounter: HashMap<String, Int>, var alertFeedback: String): Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        // The counter HashMap is placed in the map by reference, so later changes to it appear
        // there.
        return mutableMapOf("detections_type_counter" to this.detectionsTypeCounter, "alert_feedback" to this.alertFeedback)
    }
}
