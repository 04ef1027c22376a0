/*
 * Holds one process-wide random UUID string from class load onward; only update() can replace it.
 */
package com.lordabex.onboarding.utils

import java.util.UUID

/** The id that ties the requests and events of one attempt at a stage together. */
object CorrelationIdHelper {
    var correlationId: String = UUID.randomUUID().toString()
        private set

    fun update() {
        correlationId = UUID.randomUUID().toString()
    }
}
