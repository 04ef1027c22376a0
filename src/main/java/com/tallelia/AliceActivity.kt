/*
 * Reads an onboarding config and user token from the launching intent, starts the Onboarding flow
 * for a result, then passes that flow's result code and data back to the caller and closes.
 */
package com.tallelia

import android.content.Intent
import android.os.Bundle
import com.lordabex.onboarding.api.Onboarding
import com.lordabex.onboarding.config.OnboardingConfig
import com.facebook.react.ReactActivity

class AliceActivity : ReactActivity() {

    /**
     * onActivityResult forwards only results that carry this code, so it must match the code
     * passed to run.
     */
    private val onboardingRequestCode = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.extras
        val config = OnboardingConfig.fromDictionary(
            data!!.getSerializable("config")!!,
            data.getString("userToken", "")!!
        )
        val onboarding = Onboarding(this, config)
        onboarding.run(onboardingRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == onboardingRequestCode) {
            setResult(resultCode, data) // Return result to previous activity
            finish()
        }
    }

}
