/*
 * Builds the publisher for a user token. The single type maps to a publisher that posts each
 * event's JSON through its own OnboardingClient.
 */
package com.lordabex.onboarding.events

import com.lordabex.onboarding.client.OnboardingClient

object PublisherProvider {
    /** A publisher that posts each event to the backend for the user of [userToken]. */
    fun get(userToken: String, type: EventPublisherType): IEventPublisher = when (type) {
        EventPublisherType.alice -> BackendEventPublisher(OnboardingClient(userToken))
    }
}

/** Posts each event to user/event; an event that can not be sent is dropped. */
class BackendEventPublisher(private val client: OnboardingClient) : IEventPublisher {
    /**
     * The callback is empty, so no response reaches the caller.
     */
    override fun publish(event: Event) = client.publishEvent(event.toJson()) {}
}
