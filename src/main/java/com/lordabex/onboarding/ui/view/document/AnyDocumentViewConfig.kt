/*
 * Holds the screen geometry and the footer branding style that the any-document capture screen
 * uses to draw its guides.
 */
package com.lordabex.onboarding.ui.view.document

import android.graphics.Rect
import android.util.Size

enum class PoweredByStyle { VISIBLE, WHITE_LABEL, TEST_WARNING }

/** The geometry and branding of the any-document screen for the guides it shows. */
class AnyDocumentViewConfig(
    val documentGuidesDisplayRect: Rect,
    val canvasSize: Size,
    val needsOrientationButtons: Boolean,
    val poweredByStyle: PoweredByStyle
)
