/*
 * Event for a denied permission: the caller supplies the event version, and the permission is
 * reported under "permission".
 */
package com.lordabex.onboarding.events.new_.common.action

import com.lordabex.onboarding.events.Event

class PermissionDenied(eventVersion: Int, var permission : String) : Event(eventVersion) {

    override fun getAttributes(): MutableMap<String, Any> {
        val attr : MutableMap<String, Any> = mutableMapOf()

        attr["permission"] = permission

        return attr
    }
}
