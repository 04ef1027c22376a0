/*
 * Contract for sending an event and then running a callback; implementations must be Parcelable.
 */
package com.lordabex.onboarding.uncaugthexception

import android.os.Parcelable

import com.lordabex.onboarding.events.Event

interface IUncaughtExceptionPublisher: Parcelable {
    fun publish(event: Event, callback: () -> Unit)
}
