/*
 * Lists what a selfie video is uploaded for; parsing needs the exact constant name, and any other
 * string throws.
 */
package com.lordabex.onboarding.config

/** What a recorded selfie video is uploaded for. */
enum class TypeSelfieProcess {
    ADD_SELFIE,
    AUTHENTICATE,
    ADD_SELFIE_WITH_DOC_CHALLENGE,
}

fun String.stringToTypeSelfieProcess(): TypeSelfieProcess = TypeSelfieProcess.valueOf(this)
