/*
 * Event raised when the front side of a document is picked; it carries the document id and type.
 */
package com.lordabex.onboarding.events.new_.docsideselector.action

import com.lordabex.onboarding.events.Event

class FrontDocSideSelected (
        var documentId: String,
        var docType: String
) : Event(2) {

    /**
     * Builds a new map on each call, so later changes to either var are reflected.
     */
    override fun getAttributes(): MutableMap<String, Any> = mutableMapOf(
            "doc_type" to docType,
            "document_id" to documentId
    )
}
