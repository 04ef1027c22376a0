/*
 * Builds the JSON body of an analytics event from the simple class name, the version, the
 * correlation id current at the moment of the call, and the attributes.
 */
package com.lordabex.onboarding.events

import com.lordabex.onboarding.utils.CorrelationIdHelper
import org.json.JSONObject

/** An analytics event: its name is its class's, and its attributes are what it overrides. */
open class Event(val eventVersion: Int = 1) {

    /**
     * Null values here reach the body as JSON null rather than being dropped, because toJson maps
     * them to JSONObject.NULL.
     */
    open fun getAttributes(): Map<String, Any?> = emptyMap()

    /** The body that a publisher posts to user/event. */
    fun toJson(): JSONObject = JSONObject()
        .put("name", javaClass.simpleName)
        .put("version", eventVersion)
        .put("correlation_id", CorrelationIdHelper.correlationId)
        .put("attributes", JSONObject(getAttributes().mapValues { it.value ?: JSONObject.NULL }))
}
