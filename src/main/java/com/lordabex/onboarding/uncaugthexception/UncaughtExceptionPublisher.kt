/*
 * A factory that returns an OkHttpPublisher for the given user token on every call.
 */
package com.lordabex.onboarding.uncaugthexception

import com.lordabex.onboarding.AliceUrl

class UncaughtExceptionPublisher {
    companion object {
        val type = EventPublisherType.alice

        fun get(userToken: String): IUncaughtExceptionPublisher {
            return okHttpPublisher(userToken)
        }
        private fun okHttpPublisher(userToken: String): IUncaughtExceptionPublisher {
            // No separator is added between the base URL and "user/event", so any slash must come
            // from AliceUrl.onboarding.
            val url = "${AliceUrl.onboarding}user/event"
            return OkHttpPublisher(userToken, url)
        }
    }
}
