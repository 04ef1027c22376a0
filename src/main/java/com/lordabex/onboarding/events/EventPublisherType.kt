/*
 * Selects which publisher PublisherProvider builds; one kind exists.
 */
package com.lordabex.onboarding.events

enum class EventPublisherType {
    alice,
}
