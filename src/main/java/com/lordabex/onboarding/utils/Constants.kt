package com.lordabex.onboarding.utils

import android.app.Activity

/** Result code of a screen that ends with an OnboardingError under "onboardingError". */
const val ONBOARDING_ERROR = Activity.RESULT_FIRST_USER + 1

/** Result code of a screen whose document the user dismissed. */
const val DISMISS_BUTTON_CODE = Activity.RESULT_FIRST_USER + 2
