/*
 * Permission kinds, each carrying a lowercase string in its string property.
 */
package com.lordabex.onboarding.events

enum class PermissionType(val string: String) {
    CAMERA("camera"),
}
