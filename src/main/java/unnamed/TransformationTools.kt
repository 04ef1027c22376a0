/*
 * Turns authentication and onboarding error values into readable message strings through two
 * stateless helpers on the companion object, which callers use without creating an instance.
 */
package unnamed

import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.auth.AuthenticationError

class TransformationTools {

    companion object {
        fun stringFromSandboxError(sandboxError: AuthenticationError): String {
            // Starts as "Unknown Error" and stays that way for any value not listed below, because
            // the else branch leaves it unchanged.
            var error = "Unknown Error"
            when(sandboxError){
                AuthenticationError.INVALID_TRIAL_TOKEN -> error = "Invalid Sandbox Token"
                AuthenticationError.CLIENT_ERROR -> error = "Client error"
                AuthenticationError.SERVER_ERROR -> error = "Server error"
                AuthenticationError.ENCODING_ERROR -> error = "Encoding Error"
                AuthenticationError.CONNECTION_ERROR -> error = "Connection Error"
                else -> {}
            }
            return error
        }

        fun stringFromOnboardingError(onboardingError: OnboardingError): String {
            // Only the unknown, invalid-token and server cases include the status code and
            // message; for example, a ServerError with statusCode 500 and message "timeout" gives
            // "500: Server Error: timeout".
            return when(onboardingError){
                is OnboardingError.UnknownError -> "${onboardingError.statusCode}: Client Error ${onboardingError.message}"
                is OnboardingError.ConnectionError -> "Connection Error"
                is OnboardingError.InsufficientFaces -> "Insufficient Faces"
                is OnboardingError.InvalidIssuingCountryError -> "Invalid Issuing Country Error"
                is OnboardingError.InvalidUserToken -> "${onboardingError.statusCode}: Invalid User Token ${onboardingError.message}"
                is OnboardingError.ServerError -> "${onboardingError.statusCode}: Server Error: ${onboardingError.message}"
                else -> "Unknown Error"
            }
        }
    }

}
