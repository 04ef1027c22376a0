/*
 * An event that reports an uncaught exception as five string attributes.
 */
package com.lordabex.onboarding.uncaugthexception

import com.lordabex.onboarding.events.Event

class UncaughtException(var fileName: String, var className: String, var lineNumber: String, var message: String, var error: String) :
    Event() {

    /**
     * Keys are snake_case, and each value is the matching constructor property.
     */
    override fun getAttributes(): MutableMap<String, Any?> {
        return mutableMapOf(
                Pair("file_name", fileName),
                Pair("class_name", className),
                Pair("line_number", lineNumber),
        Pair("message", message),
                Pair("error", error),
        )
    }
}
