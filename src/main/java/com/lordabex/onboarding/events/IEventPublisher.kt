/*
 * Receives every event a screen publishes; implementations decide delivery.
 */
package com.lordabex.onboarding.events

interface IEventPublisher {
    fun publish(event: Event)
}
