/*
 * A detector's three-way verdict with its confidence. MLKitDocumentDetectorService counts only
 * DOCUMENT as found.
 */
package com.lordabex.onboarding.mlkit.documentdetection

import com.lordabex.onboarding.mlkit.MlKitProcessorResult

enum class DocumentDetectorPrediction { NOT_SURE, DOCUMENT, BACKGROUND }

/** The document detector's verdict on a frame, with its confidence. */
class DocumentResult(val prediction: DocumentDetectorPrediction, val confidence: Float) : MlKitProcessorResult
