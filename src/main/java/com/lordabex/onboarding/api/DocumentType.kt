/*
 * Maps server type codes to the enum and back; description and stringToEventDomain both return the
 * same code.
 */
package com.lordabex.onboarding.api

/** The document types, each with the code the server uses for it. */
enum class DocumentType(private val code: String) {
    IDCARD("idcard"),
    DRIVERLICENSE("driverlicense"),
    RESIDENCEPERMIT("residencepermit"),
    PASSPORT("passport"),
    HEALTHINSURANCECARD("healthinsurancecard"),
    DOCUMENT("document");

    fun description() = code

    fun stringToEventDomain() = code

    companion object {
        /** The type of a server code; an unknown code is a plain DOCUMENT. */
        fun value(code: String) = values().firstOrNull { it.code == code } ?: DOCUMENT
    }
}
