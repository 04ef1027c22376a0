/*
 * Holds the backend's base address; without the property or a host value, requests go to port 8080
 * on localhost.
 */
package com.lordabex.onboarding

/**
 * Where the onboarding backend is. The host app sets [onboarding] before it starts the onboarding;
 * a run can set the system property "onboarding.url" instead. The value ends with "/".
 */
object AliceUrl {
    var onboarding: String = System.getProperty("onboarding.url") ?: "http://localhost:8080/"
}
