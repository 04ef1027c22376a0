/*
 * Names the kinds of onboarding stage and the string each has in a config. documentTypeOf maps the
 * five document stages to their document type and the rest to null. fromConfig matches a config
 * name against the enum name or the string, ignoring case, and first throws NoSuchElementException
 * when nothing matches.
 */
package com.lordabex.onboarding.stages

import com.lordabex.onboarding.api.DocumentType

/** The kinds of stage; [string] is the name a config and the events use. */
enum class TypeStage(val string: String) {
    SELFIE("selfie"),
    SELFIE_WITH_CHALLENGE("selfie_with_challenge"),
    ID_CARD("idcard"),
    DRIVER_LICENSE("driverlicense"),
    RESIDENCE_PERMIT("residencepermit"),
    PASSPORT("passport"),
    HEALTH_INSURANCE_CARD("healthinsurancecard"),
    OTHER_TRUSTED_DOCUMENT("other_trusted_document"),
    /**
     * OTHER_TRUSTED_DOCUMENT and ANY_DOCUMENT, like both selfie kinds, get null from
     * documentTypeOf.
     */
    ANY_DOCUMENT("any_document");

    companion object {
        /** The document type a document stage captures; null for the other stages. */
        fun documentTypeOf(typeStage: TypeStage): DocumentType? = when (typeStage) {
            ID_CARD -> DocumentType.IDCARD
            DRIVER_LICENSE -> DocumentType.DRIVERLICENSE
            RESIDENCE_PERMIT -> DocumentType.RESIDENCEPERMIT
            PASSPORT -> DocumentType.PASSPORT
            HEALTH_INSURANCE_CARD -> DocumentType.HEALTHINSURANCECARD
            else -> null
        }

        /** The type named in a config, by its name or its string, in any case. */
        fun fromConfig(name: String) = values().first { it.name.equals(name, true) || it.string.equals(name, true) }
    }
}
