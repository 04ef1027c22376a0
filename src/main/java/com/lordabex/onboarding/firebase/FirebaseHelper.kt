/*
 * Creates a FirebaseApp under a fixed name, separate from the host app's default one, at most once
 * per process. It reports the outcome as an analytics event through the global publisher when one
 * is set. Missing options and initialisation exceptions both end as a failure event, and nothing
 * is thrown to the caller.
 */
package com.lordabex.onboarding.firebase

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.new_.common.debug.FirebaseAppInitFailed
import com.lordabex.onboarding.events.new_.common.debug.FirebaseAppInitialized

object FirebaseHelper {
    const val APP_NAME = "ONBOARDING_FIREBASE_APP"

    /**
     * Initialises the FirebaseApp that the document detector downloads its model with, from the
     * Firebase options in the host app's resources. Does nothing when the app exists already.
     */
    fun createApp(context: Context) {
        // The lookup by name stops a repeated call from initialising the same name twice, which
        // Firebase rejects with an exception.
        if (FirebaseApp.getApps(context).any { it.name == APP_NAME }) return
        val publisher = EventPublisher.getInstance()
        val options = FirebaseOptions.fromResource(context)
        if (options == null) {
            publisher?.publish(FirebaseAppInitFailed("the app has no Firebase options"))
            return
        }
        try {
            FirebaseApp.initializeApp(context, options, APP_NAME)
            publisher?.publish(FirebaseAppInitialized(APP_NAME))
        } catch (e: Exception) {
            publisher?.publish(FirebaseAppInitFailed(e.message.toString()))
        }
    }
}
