/*
 * Event that carries a document type string under the doc_type key.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocTypeSelected(var docType: String): Event(2) {
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("doc_type" to this.docType)
    }
}
