/*
 * Maps the two document sides to the lowercase codes the server uses.
 */
package com.lordabex.onboarding.api

enum class DocumentSide(private val code: String) {
    FRONT("front"),
    BACK("back");

    /** The side's code: the server's path segment, and the key its captured image travels under. */
    fun description() = code
}
