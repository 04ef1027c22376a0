/*
 * Checks that events reach the stub server. A published step-selector event must arrive with its
 * name, version and attributes, and a crash report must be on the server before its callback runs.
 */
package com.lordabex.onboarding

import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.EventPublisherType
import com.lordabex.onboarding.events.PublisherProvider
import com.lordabex.onboarding.events.new_.stepselector.action.SelfieSelected
import com.lordabex.onboarding.uncaugthexception.UncaughtException
import com.lordabex.onboarding.uncaugthexception.UncaughtExceptionPublisher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventPublishingTest {
    private val server = Backend.start()
    private val token = server.createUser()
    private val events get() = server.users[token]!!.events

    @After
    fun stop() = server.stop()

    @Test
    fun anEventLandsOnTheServerWithItsNameVersionAndAttributes() {
        // EventPublisher.instance is shared global state. This sets it to a publisher for this
        // user's token.
        EventPublisher.instance = PublisherProvider.get(token, EventPublisherType.alice)
        EventPublisher.instance.publish(SelfieSelected("selfie", "to_do"))
        Backend.idleUntil { events.isNotEmpty() }
        val event = events[0]
        assertEquals("SelfieSelected", event.getString("name"))
        assertEquals(2, event.getInt("version"))
        assertEquals("selfie", event.getJSONObject("attributes").getString("selfie_type"))
    }

    @Test
    fun aCrashReportIsSentBeforeTheCallbackRuns() {
        // The value -1 means the callback has not run yet. A value of 1 afterwards proves the
        // report was already on the server when it ran.
        var eventsWhenCalledBack = -1
        UncaughtExceptionPublisher.get(token).publish(UncaughtException("A.kt", "A", "3", "boom", "IllegalStateException")) {
            eventsWhenCalledBack = events.size
        }
        Backend.idleUntil { eventsWhenCalledBack >= 0 }
        assertEquals(1, eventsWhenCalledBack)
        assertEquals("boom", events[0].getJSONObject("attributes").getString("message"))

        // With the server stopped the report cannot be delivered, yet the callback must still run,
        // or idleUntil times out.
        server.stop()
        var calledBack = false
        UncaughtExceptionPublisher.get(token).publish(UncaughtException("A.kt", "A", "3", "boom", "error")) { calledBack = true }
        Backend.idleUntil { calledBack }
    }
}
