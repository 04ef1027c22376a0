/*
 * Event that carries the selected country string as its only attribute.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocCountrySelected(var country: String): Event(2){
    override fun getAttributes(): MutableMap<String, Any> {
        return mutableMapOf("country" to this.country)
    }
}
