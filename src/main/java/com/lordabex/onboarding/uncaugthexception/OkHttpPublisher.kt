/*
 * Sends a crash event to a fixed URL as a JSON POST with a bearer token, through one OkHttp client
 * shared by every publisher, and runs the caller's callback once the call ends, whether it failed
 * or got any reply. The publisher is Parcelable, so its token and URL can be passed between
 * components.
 */
package com.lordabex.onboarding.uncaugthexception

import android.os.Parcel
import android.os.Parcelable
import com.lordabex.onboarding.events.Event
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Posts crash reports to [url] for the user of [userToken], then runs the callback, whether the
 * post went through or not.
 */
class OkHttpPublisher(val userToken: String, val url: String) : IUncaughtExceptionPublisher {

    override fun publish(event: Event, callback: () -> Unit) {
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $userToken")
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), event.toJson().toString()))
            .build()
        // enqueue returns at once and OkHttp runs the call on its own dispatcher thread, so the
        // callback runs there and not on the caller's thread, once per publish.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback()
            override fun onResponse(call: Call, response: Response) {
                // The response is closed unread to release its connection; its status is not
                // checked, so an error reply also just runs the callback.
                response.close()
                callback()
            }
        })
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userToken)
        dest.writeString(url)
    }

    companion object {
        /**
         * Built on first use and then shared; a call that takes more than 10 seconds in total
         * fails and ends in onFailure.
         */
        private val client by lazy { OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build() }

        @JvmField
        val CREATOR = object : Parcelable.Creator<OkHttpPublisher> {
            // Reads the token and then the URL, the order in which writeToParcel writes them; a
            // null string throws at !!.
            override fun createFromParcel(source: Parcel) = OkHttpPublisher(source.readString()!!, source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<OkHttpPublisher>(size)
        }
    }
}
