/*
 * Event carrying a document id and a side, exposed under the document_id and doc_side keys.
 */
package com.lordabex.onboarding.events.new_.doccapture.debug

import com.lordabex.onboarding.events.Event

class DocAutoSent(var documentId: String, var docSide: String) : Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("document_id" to this.documentId, "doc_side" to this.docSide)
    }
}
