/*
 * Defines the two endings of a selfie screen, parceled as an integer tag followed by the response
 * or error.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable
import com.lordabex.onboarding.client.ResponseMessage

/** What a selfie screen hands back to the step selector under "onboardingResult". */
sealed class OnboardingResult : Parcelable {
    class Success(val response: ResponseMessage? = null) : OnboardingResult()
    class Failure(val response: OnboardingError) : OnboardingResult()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // These are the same tags as OnboardingCommandResult's first two, but there is no Cancel.
        when (this) {
            is Success -> { dest.writeInt(0); dest.writeParcelable(response, flags) }
            is Failure -> { dest.writeInt(1); dest.writeParcelable(response, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingResult> {
            // Tag 0 gives a Success whose response may be null; every other tag is read as a
            // Failure, whose error must be present or the !! throws.
            override fun createFromParcel(source: Parcel): OnboardingResult = when (source.readInt()) {
                0 -> Success(source.readParcelable(ResponseMessage::class.java.classLoader))
                else -> Failure(source.readParcelable(OnboardingError::class.java.classLoader)!!)
            }

            override fun newArray(size: Int) = arrayOfNulls<OnboardingResult>(size)
        }
    }
}
