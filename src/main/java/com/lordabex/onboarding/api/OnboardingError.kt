/*
 * Defines the kinds of onboarding error, each with a status code and a message, and parcels them
 * by class name so that the receiving side rebuilds the same kind.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable

/**
 * An error of the onboarding. Parcelable, and deliberately not a Throwable, so that it can be put
 * into an Intent without a cast. Errors that come from an HTTP answer carry its status code and
 * message.
 */
sealed class OnboardingError(open val statusCode: Int = 0, open val message: String = "") : Parcelable {
    /**
     * InvalidUserToken, UnknownError, ServerError and ClientError take both status and message
     * from the caller; ConnectionError takes only its message and has status 0.
     */
    class InvalidUserToken(override val statusCode: Int = 401, override val message: String = "") : OnboardingError()
    class UnknownError(override val statusCode: Int = 0, override val message: String = "") : OnboardingError()
    class ServerError(override val statusCode: Int = 500, override val message: String = "") : OnboardingError()
    class ClientError(override val statusCode: Int = 400, override val message: String = "") : OnboardingError()
    class ConnectionError(override val message: String = "") : OnboardingError()
    class DataAlreadyExistsError(override val message: String = "") : OnboardingError(409)
    /**
     * From here on, status and message are fixed: these kinds carry an empty message, and
     * InvalidOTDConfiguration has status 0.
     */
    class SelfieLimitReachedError : OnboardingError(429)
    class DocumentLimitReachedError : OnboardingError(429)
    class InsufficientFaces : OnboardingError(422)
    class InvalidIssuingCountryError : OnboardingError(400)
    class InvalidOTDConfiguration : OnboardingError()

    /**
     * Gives text such as ServerError(statusCode=500, message=down); OnboardingCommands uses this
     * text in its failure events.
     */
    override fun toString() = "${javaClass.simpleName}(statusCode=$statusCode, message=$message)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The simple class name is the tag that CREATOR matches on, so renaming a subclass makes
        // it come back as an UnknownError with the same status and message.
        dest.writeString(javaClass.simpleName)
        dest.writeInt(statusCode)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingError> {
            override fun createFromParcel(source: Parcel): OnboardingError {
                val name = source.readString()
                val statusCode = source.readInt()
                val message = source.readString() ?: ""
                // Kinds with fixed values drop the parceled ones: DataAlreadyExistsError("x")
                // comes back with 409 from its constructor and "x", while SelfieLimitReachedError
                // is rebuilt from nothing.
                return when (name) {
                    "InvalidUserToken" -> InvalidUserToken(statusCode, message)
                    "ServerError" -> ServerError(statusCode, message)
                    "ClientError" -> ClientError(statusCode, message)
                    "ConnectionError" -> ConnectionError(message)
                    "DataAlreadyExistsError" -> DataAlreadyExistsError(message)
                    "SelfieLimitReachedError" -> SelfieLimitReachedError()
                    "DocumentLimitReachedError" -> DocumentLimitReachedError()
                    "InsufficientFaces" -> InsufficientFaces()
                    "InvalidIssuingCountryError" -> InvalidIssuingCountryError()
                    "InvalidOTDConfiguration" -> InvalidOTDConfiguration()
                    else -> UnknownError(statusCode, message)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<OnboardingError>(size)
        }
    }
}
