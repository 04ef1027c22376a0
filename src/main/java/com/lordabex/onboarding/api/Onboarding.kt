/*
 * Starts the full onboarding flow for a host activity.
 */
package com.lordabex.onboarding.api

import android.app.Activity
import android.content.Intent
import com.lordabex.onboarding.config.OnboardingConfig
import com.lordabex.onboarding.events.EventPublisherType
import com.lordabex.onboarding.events.PublisherProvider
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingRan
import com.lordabex.onboarding.ui.view.status.StatusActivity

/** Runs the whole onboarding of [config] from [activity]. */
class Onboarding(private val activity: Activity, private val config: OnboardingConfig) {

    /** Opens the step selector; its result comes back to the activity under [requestCode]. */
    fun run(requestCode: Int) {
        // The run event goes out before the screen opens, through the alice publisher made for the
        // config's user token, with the config as a map.
        PublisherProvider.get(config.userToken, EventPublisherType.alice).publish(OnboardingRan(config.toMap(), 2))
        // StatusActivity receives the whole config under "config".
        activity.startActivityForResult(Intent(activity, StatusActivity::class.java).putExtra("config", config), requestCode)
    }
}
