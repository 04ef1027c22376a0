/*
 * Six failure kinds, from a rejected trial token through transport and encoding failures.
 */
package com.lordabex.onboarding.auth

/** Why a user token could not be made from a sandbox (trial) token. */
enum class AuthenticationError {
    INVALID_TRIAL_TOKEN,
    CLIENT_ERROR,
    SERVER_ERROR,
    ENCODING_ERROR,
    CONNECTION_ERROR,
    UNKNOWN_ERROR
}
