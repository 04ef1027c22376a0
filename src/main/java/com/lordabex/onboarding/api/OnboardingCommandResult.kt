/*
 * Defines the three endings of a command and writes them into a Parcel as an integer tag followed
 * by the payload.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable
import com.lordabex.onboarding.client.ResponseMessage

/** What a command hands back to the React Native side under "onboardingCommandResult". */
sealed class OnboardingCommandResult : Parcelable {
    class Success(val response: ResponseMessage? = null) : OnboardingCommandResult()
    class Failure(val error: OnboardingError) : OnboardingCommandResult()
    class Cancel : OnboardingCommandResult()

    override fun toString() = when (this) {
        is Success -> "Success($response)"
        is Failure -> "Failure($error)"
        is Cancel -> "Cancel"
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Tags are 0 for Success, 1 for Failure and 2 for Cancel; a Success without a response
        // writes a null Parcelable after its tag.
        when (this) {
            is Success -> { dest.writeInt(0); dest.writeParcelable(response, flags) }
            is Failure -> { dest.writeInt(1); dest.writeParcelable(error, flags) }
            is Cancel -> dest.writeInt(2)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingCommandResult> {
            // Any tag other than 0 or 1 reads as a Cancel, with nothing more read.
            override fun createFromParcel(source: Parcel): OnboardingCommandResult = when (source.readInt()) {
                // The response may come back null, as it went in.
                0 -> Success(source.readParcelable(ResponseMessage::class.java.classLoader))
                // A Failure always carries an error, so a null one throws.
                1 -> Failure(source.readParcelable(OnboardingError::class.java.classLoader)!!)
                else -> Cancel()
            }

            override fun newArray(size: Int) = arrayOfNulls<OnboardingCommandResult>(size)
        }
    }
}
