/*
 * Tallies how often each UXRectGuidesReference guide status has been reported, keyed by the status
 * name as a string. Callers feed statuses one at a time through addDetection, read the tallies
 * through getDetections, and call restart to start a fresh count. The map is seeded with all
 * twelve tracked keys at zero, which lets each increment assume its key is present.
 */
package com.lordabex.onboarding.events.onboarding.Tools

import com.lordabex.onboarding.ux.UXRectGuidesReference

class DetectionsRegister {

    /**
     * The keys must match the strings used in addDetection; a key missing here would make the
     * matching increment throw a NullPointerException on the non-null assertion.
     */
    private var documentDetectionType : HashMap<String, Int> = hashMapOf(
        "UX_RECT_OK" to 0,
        "UX_RECT_OK_EXCEPT_INCLINATION" to 0,
        "UX_INCORRECT_INCLINATION" to 0,
        "UX_RECT_TOO_FAR" to 0,
        "UX_RECT_TOO_CLOSE" to 0,
        "UX_RECT_OUT_OF_THE_MASK" to 0,
        "UX_MORE_THAN_ONE_FACE" to 0,
        "UX_FACE_DETECTED" to 0,
        "UX_NO_FACE_DETECTED" to 0,
        "UX_NO_TEXT_DETECTED" to 0,
        "UX_TEXT_WITHOUT_FACE" to 0,
        "UX_WRONG_YAW_ANGLE" to 0
    )

    /**
     * Each tracked status reads its current count and writes it back plus one, so three
     * UX_RECT_TOO_FAR reports in a row take that entry from 0 to 3.
     */
    fun addDetection(status: UXRectGuidesReference){
        // Any other UXRectGuidesReference value falls to the empty else branch and is silently not
        // counted.
        when(status){
            UXRectGuidesReference.UX_RECT_OK -> {
                documentDetectionType["UX_RECT_OK"] =
                    documentDetectionType["UX_RECT_OK"]!! + 1
            }
            UXRectGuidesReference.UX_RECT_OK_EXCEPT_INCLINATION -> {
                documentDetectionType["UX_RECT_OK_EXCEPT_INCLINATION"] =
                    documentDetectionType["UX_RECT_OK_EXCEPT_INCLINATION"]!! + 1
            }
            UXRectGuidesReference.UX_INCORRECT_INCLINATION -> {
                documentDetectionType["UX_INCORRECT_INCLINATION"] =
                    documentDetectionType["UX_INCORRECT_INCLINATION"]!! + 1
            }
            UXRectGuidesReference.UX_RECT_TOO_FAR -> {
                documentDetectionType["UX_RECT_TOO_FAR"] =
                    documentDetectionType["UX_RECT_TOO_FAR"]!! + 1
            }
            UXRectGuidesReference.UX_RECT_TOO_CLOSE -> {
                documentDetectionType["UX_RECT_TOO_CLOSE"] =
                    documentDetectionType["UX_RECT_TOO_CLOSE"]!! + 1
            }
            UXRectGuidesReference.UX_RECT_OUT_OF_THE_MASK -> {
                documentDetectionType["UX_RECT_OUT_OF_THE_MASK"] =
                    documentDetectionType["UX_RECT_OUT_OF_THE_MASK"]!! + 1
            }
            UXRectGuidesReference.UX_MORE_THAN_ONE_FACE -> {
                documentDetectionType["UX_MORE_THAN_ONE_FACE"] =
                    documentDetectionType["UX_MORE_THAN_ONE_FACE"]!! + 1
            }
            UXRectGuidesReference.UX_FACE_DETECTED -> {
                documentDetectionType["UX_FACE_DETECTED"] =
                    documentDetectionType["UX_FACE_DETECTED"]!! + 1
            }
            UXRectGuidesReference.UX_NO_FACE_DETECTED -> {
                documentDetectionType["UX_NO_FACE_DETECTED"] =
                    documentDetectionType["UX_NO_FACE_DETECTED"]!! + 1
            }
            UXRectGuidesReference.UX_NO_TEXT_DETECTED -> {
                documentDetectionType["UX_NO_TEXT_DETECTED"] =
                    documentDetectionType["UX_NO_TEXT_DETECTED"]!! + 1
            }
            UXRectGuidesReference.UX_TEXT_WITHOUT_FACE -> {
                documentDetectionType["UX_TEXT_WITHOUT_FACE"] =
                    documentDetectionType["UX_TEXT_WITHOUT_FACE"]!! + 1
            }
            UXRectGuidesReference.UX_WRONG_YAW_ANGLE -> {
                documentDetectionType["UX_WRONG_YAW_ANGLE"] =
                    documentDetectionType["UX_WRONG_YAW_ANGLE"]!! + 1
            }
            else -> {}
        }
    }

    /**
     * Returns the live map itself rather than a copy, so a caller holding it sees later increments
     * and can also change the counts.
     */
    fun getDetections() : HashMap<String, Int>{
        return documentDetectionType
    }

    /**
     * Replaces the map instead of zeroing it in place, so a map obtained earlier from
     * getDetections keeps its old counts and stops receiving new increments.
     */
    fun restart() {
        documentDetectionType = hashMapOf(
            "UX_RECT_OK" to 0,
            "UX_RECT_OK_EXCEPT_INCLINATION" to 0,
            "UX_INCORRECT_INCLINATION" to 0,
            "UX_RECT_TOO_FAR" to 0,
            "UX_RECT_TOO_CLOSE" to 0,
            "UX_RECT_OUT_OF_THE_MASK" to 0,
            "UX_MORE_THAN_ONE_FACE" to 0,
            "UX_FACE_DETECTED" to 0,
            "UX_NO_FACE_DETECTED" to 0,
            "UX_NO_TEXT_DETECTED" to 0,
            "UX_TEXT_WITHOUT_FACE" to 0,
            "UX_WRONG_YAW_ANGLE" to 0
        )
    }


}
