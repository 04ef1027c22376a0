/*
 * Keeps one global publisher. It is null until setInstance runs, and callers that use ?. drop
 * their events until then.
 */
package com.lordabex.onboarding.events;

/**
 * Holds the publisher that every screen publishes its events to. Written in Java so that the
 * field and its accessors can both be used.
 */
public class EventPublisher {
    public static IEventPublisher instance = null;

    public static IEventPublisher getInstance() {
        return instance;
    }

    public static void setInstance(IEventPublisher publisher) {
        instance = publisher;
    }
}
