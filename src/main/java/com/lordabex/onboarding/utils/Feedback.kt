/*
 * Turns the server's verdicts on document captures into alerts. AddDocumentFeedbackManager keeps a
 * count for each status code it is given and separate counts of connection and unknown server
 * errors, which callers increment directly. Each isNecessary check compares one of these totals
 * with ALERT_THRESHOLD. feedbackToShow then picks the most frequent rejection and getMessageToShow
 * turns it into a localized title and message. Counts only grow until resetCounters clears them
 * all.
 */
package com.lordabex.onboarding.utils

import android.content.Context
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentType

/** Why a document identification failed; the _WITH_MANUAL ones also offer manual capture. */
enum class IdentifyFeedback {
    TIMEOUT,
    TIMEOUT_WITH_MANUAL,
    CONNECTION_ERROR,
    SERVER_ERROR,
    UNIDENTIFIED_DOCUMENT,
    UNIDENTIFIED_DOCUMENT_WITH_MANUAL,
    UNACCEPTED_DOCUMENT,
    UNACCEPTED_DOCUMENT_WITH_MANUAL,
}

/** What the user is told about the captures of one side; each rejection code has its own. */
enum class AddDocumentFeedback(val statusCode: Int) {
    NOT_DETECTED(0),
    WRONG_DOC(211),
    MISSING_MRZ(212),
    WRONG_DOC_MISSING_FACE(213),
    BAD_QUALITY(214);

    companion object {
        /** The feedback of the rejection [statusCode] (211 to 214). */
        fun of(statusCode: Int) = values().first { it.statusCode == statusCode }
    }
}

/** Counts the server's verdicts on the captures of one side and decides when to tell the user. */
class AddDocumentFeedbackManager {
    /**
     * Keyed by status code and holding any code passed in, including ones outside 211..214 that
     * rejections() leaves out.
     */
    private val counters = HashMap<Int, Int>()
    var connexionErrorCount = 0
    var unknownServerErrorCount = 0

    fun resetCounters() {
        counters.clear()
        connexionErrorCount = 0
        unknownServerErrorCount = 0
    }

    fun updateCounter(statusCode: Int) {
        // A code seen for the first time is stored with a count of 1.
        counters[statusCode] = (counters[statusCode] ?: 0) + 1
    }

    /**
     * Only codes 211 to 214 count as rejections; 0 and any other code are counted but never used
     * for alerts or feedback.
     */
    private fun rejections() = counters.filterKeys { it in 211..214 }

    /**
     * Sums across all rejection codes: for example, one 211 and two 214 make 3, which reaches the
     * threshold even though no single code does.
     */
    fun isNecessaryToShowAlert() = rejections().values.sum() >= ALERT_THRESHOLD

    fun isNecessaryShowConnexionErrorAlertView() = connexionErrorCount >= ALERT_THRESHOLD

    fun isNecessaryShowServerErrorAlertView() = unknownServerErrorCount >= ALERT_THRESHOLD

    /** The most frequent rejection, or NOT_DETECTED when there is none. */
    fun feedbackToShow(type: DocumentType, side: DocumentSide, issuingCountry: String): AddDocumentFeedback {
        // Takes the code with the highest count, for example {211: 1, 214: 2} gives 214; when
        // counts tie, the HashMap's iteration order decides.
        val code = rejections().maxByOrNull { it.value }?.key ?: return AddDocumentFeedback.NOT_DETECTED
        // Cannot throw here, because every key that rejections() lets through, 211 to 214, has a
        // matching enum value.
        return AddDocumentFeedback.of(code)
    }

    /** The alert's title and message for [feedback]. */
    fun getMessageToShow(
        context: Context, type: DocumentType, side: DocumentSide?, issuingCountry: String, feedback: AddDocumentFeedback
    ): Pair<String, String> {
        val document = InternationalizationUtils.documentTypeToAndroidString(context, type)
        // NOT_DETECTED gets the timeout title and every rejection shares the wrong-document title;
        // only the message tells the rejections apart.
        val title = if (feedback == AddDocumentFeedback.NOT_DETECTED) R.string.onboarding_doc_capturer_alert_title_timeout
        else R.string.onboarding_doc_capturer_alert_title_wrong_doc
        val message = when (feedback) {
            AddDocumentFeedback.NOT_DETECTED -> R.string.onboarding_doc_capturer_alert_subtitle_timeout
            AddDocumentFeedback.WRONG_DOC -> R.string.onboarding_doc_capturer_alert_subtitle_wrong_doc
            AddDocumentFeedback.MISSING_MRZ -> R.string.onboarding_doc_capturer_alert_subtitle_missing_mrz
            AddDocumentFeedback.WRONG_DOC_MISSING_FACE -> R.string.onboarding_doc_capturer_alert_subtitle_missing_face
            AddDocumentFeedback.BAD_QUALITY -> R.string.onboarding_doc_capturer_alert_subtitle_bad_quality
        }
        // The message is prefixed with the document type's localized name and a colon.
        return Pair(context.getString(title), "$document: ${context.getString(message)}")
    }

    companion object {
        /**
         * Three occurrences of one kind of failure are needed before an alert is due.
         */
        const val ALERT_THRESHOLD = 3
    }
}
