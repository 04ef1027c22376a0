/*
 * Lists the backends an event publisher may target; alice is the only one.
 */
package com.lordabex.onboarding.uncaugthexception

enum class EventPublisherType {
    alice,
}
