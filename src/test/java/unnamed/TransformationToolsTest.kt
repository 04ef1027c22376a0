/*
 * Pins the exact texts that TransformationTools builds from each AuthenticationError value and
 * from OnboardingError variants, so any change in wording or format breaks these tests.
 */
package unnamed

import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.auth.AuthenticationError
import org.junit.Assert.assertEquals
import org.junit.Test

class TransformationToolsTest {
    @Test
    fun sandboxErrorsHaveTheirTexts() {
        assertEquals("Invalid Sandbox Token", TransformationTools.stringFromSandboxError(AuthenticationError.INVALID_TRIAL_TOKEN))
        assertEquals("Client error", TransformationTools.stringFromSandboxError(AuthenticationError.CLIENT_ERROR))
        assertEquals("Server error", TransformationTools.stringFromSandboxError(AuthenticationError.SERVER_ERROR))
        assertEquals("Unknown Error", TransformationTools.stringFromSandboxError(AuthenticationError.UNKNOWN_ERROR))
    }

    @Test
    fun onboardingErrorsCarryStatusCodeAndMessage() {
        // InvalidUserToken puts its message after the label with only a space, while ServerError
        // puts a colon before it, as the two expected strings show.
        assertEquals("401: Invalid User Token expired",
            TransformationTools.stringFromOnboardingError(OnboardingError.InvalidUserToken(401, "expired")))
        assertEquals("503: Server Error: down", TransformationTools.stringFromOnboardingError(OnboardingError.ServerError(503, "down")))
        // UnknownError() with no arguments is expected to give status 0, the "Client Error" label
        // and an empty message, which leaves a trailing space. ConnectionError has a fixed text,
        // and ClientError maps to "Unknown Error".
        assertEquals("0: Client Error ", TransformationTools.stringFromOnboardingError(OnboardingError.UnknownError()))
        assertEquals("Connection Error", TransformationTools.stringFromOnboardingError(OnboardingError.ConnectionError()))
        assertEquals("Unknown Error", TransformationTools.stringFromOnboardingError(OnboardingError.ClientError()))
    }
}
