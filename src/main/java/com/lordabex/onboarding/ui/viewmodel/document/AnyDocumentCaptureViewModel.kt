package com.lordabex.onboarding.ui.viewmodel.document

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.ui.view.document.AnyDocumentViewConfig
import com.lordabex.onboarding.utils.AddDocumentFeedback
import com.lordabex.onboarding.utils.IdentifyFeedback

/** Identifies any document with the server, then captures its sides. */
class AnyDocumentCaptureViewModel : ViewModel() {
    val initIdentifyUX = MutableLiveData<Pair<AnyDocumentViewConfig, DocumentConfig>>()
    val setAddDocumentUX = MutableLiveData<Triple<AnyDocumentViewConfig, DocumentConfig, Boolean>>()
    val processFinished = MutableLiveData<AnyDocumentViewConfig>()
    val showFeedback = MutableLiveData<Triple<AddDocumentFeedback, AnyDocumentViewConfig, DocumentConfig>>()
    val progressBar = MutableLiveData<Int>()
    val identifyFeedback = MutableLiveData<Pair<IdentifyFeedback, ArrayList<DocumentType>>>()
    val showManualCapture = MutableLiveData<AnyDocumentViewConfig>()
    val manualFrameCaptured = MutableLiveData<Triple<ByteArray, FrameMetadata, AnyDocumentViewConfig>>()
    val showFrontCapturedAnimation = MutableLiveData<AnyDocumentViewConfig>()
    val showTurnDocumentAnimation = MutableLiveData<Triple<AnyDocumentViewConfig, DocumentConfig, Boolean>>()
    val hiddeTurnDocumentAnimation = MutableLiveData<Unit>()

    fun start(context: Context, preview: FrameLayout, intent: Intent) {}
    fun processFinished() {}
    fun frontCapturedProcessed() {}
    fun setManualCapture() {}
    fun retryButton() {}
    fun selectDocumentType(type: DocumentType) {}
    fun identifyRetryPressed() {}
    fun captureButtonPressed() {}
    fun sendManualFrame() {}
}
