/*
 * Counts document detector results in a two-key map, adding one to DOC_DETECTED or
 * DOC_NOT_DETECTED according to each result's detected flag; restart swaps in a fresh map with
 * both counts at zero.
 */
package com.lordabex.onboarding.events.new_.Tools

import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorResult

class DocumentDetectionsRegister {

    private var documentDetectionType = hashMapOf("DOC_DETECTED" to 0, "DOC_NOT_DETECTED" to 0)

    fun addDetection(documentDetectorResult: DocumentDetectorResult){
        if (documentDetectorResult.detected){
            documentDetectionType["DOC_DETECTED"] = documentDetectionType["DOC_DETECTED"]!! + 1
        } else if (!documentDetectorResult.detected) {
            documentDetectionType["DOC_NOT_DETECTED"] = documentDetectionType["DOC_NOT_DETECTED"]!! + 1
        }
    }

    fun restart(){
        documentDetectionType = hashMapOf("DOC_DETECTED" to 0, "DOC_NOT_DETECTED" to 0)
    }

    /**
     * Returns the live map, not a copy, so later detections show through it; a map returned before
     * restart keeps its old counts.
     */
    fun getDetections(): HashMap<String, Int> {
        return documentDetectionType
    }
}
