/*
 * Builds the overlays over the camera preview. UXMaskView is the only view that draws. The mask
 * classes wrap it, compute its guides rectangle from its canvas size and change its colours and
 * flags through its public fields, calling invalidate after each change so it redraws. A
 * UXMaskView adds itself to the activity's views in its constructor, so every wrapper that is
 * created puts one more overlay on screen. Frames turn from white to the library's green when the
 * contents fit. UXRectGuidesReference lists the outcomes that can be reported against the guides.
 */
package com.lordabex.onboarding.ux

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.lordabex.onboarding.R

data class UXSize(val width: Int, val height: Int)

enum class GuidesOrientation {
    VERTICAL,
    HORIZONTAL;

    /**
     * Gives "vertical" or "horizontal".
     */
    fun getString() = name.lowercase()
}

/** Where a detected document or face stands against the guides. */
enum class UXRectGuidesReference {
    UX_RECT_OK,
    UX_RECT_OK_EXCEPT_INCLINATION,
    UX_INCORRECT_INCLINATION,
    UX_RECT_TOO_FAR,
    UX_RECT_TOO_CLOSE,
    UX_RECT_OUT_OF_THE_MASK,
    UX_MORE_THAN_ONE_FACE,
    UX_FACE_DETECTED,
    UX_NO_FACE_DETECTED,
    UX_NO_TEXT_DETECTED,
    UX_TEXT_WITHOUT_FACE,
    UX_WRONG_YAW_ANGLE,
}

/**
 * An overlay over the camera preview: a tinted background with a window (a rectangle or an oval)
 * whose frame colour tells whether what is inside is right. It puts itself just above the
 * activity's cameraPreview, under the screen's other views, and has its geometry at once.
 */
open class UXMaskView(activity: Activity, private val oval: Boolean) : View(activity) {
    /**
     * Painted only outside the window, or over the whole view while showShape is false.
     */
    var backgroundMaskColor = Color.TRANSPARENT
    var showBackground = true
    var showShape = true
    var shapeColor = Color.WHITE
    /**
     * Fixed at construction and not updated when the parent is later resized.
     */
    val canvasSize: UXSize
    /**
     * In view pixels; it stays empty until a wrapper sets it, so nothing is cut out or framed
     * before then.
     */
    var guidesRect = Rect()

    /**
     * The 8-pixel stroke is centred on the window's edge, so half of it lies inside the window.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val preview = activity.findViewById<View>(R.id.cameraPreview)
        // Without a cameraPreview view the overlay goes into the activity's content root.
        val parent = (preview?.parent ?: activity.findViewById(android.R.id.content)) as ViewGroup
        val metrics = activity.resources.displayMetrics
        // Before the first layout the parent's size is 0, so the display size stands in: a width
        // of 0 becomes metrics.widthPixels.
        canvasSize = UXSize(parent.width.takeIf { it > 0 } ?: metrics.widthPixels, parent.height.takeIf { it > 0 } ?: metrics.heightPixels)
        // Inserted just after the preview, so it draws above the preview but below the views that
        // follow it in the same parent; with no preview it goes last and is on top.
        parent.addView(this, if (preview != null) parent.indexOfChild(preview) + 1 else parent.childCount,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun hideBackgroundMaskColor() {
        showBackground = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val window = RectF(guidesRect)
        if (showBackground) {
            val path = Path().apply {
                // EVEN_ODD leaves the area covered by both the full rectangle and the window
                // unfilled, which cuts the window out of the tint.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                // With the shape hidden, only the full rectangle remains and the whole screen is
                // tinted.
                if (showShape) {
                    // The 24-pixel corner radius matches the frame drawn below, so the hole and
                    // the frame line up.
                    if (oval) addOval(window, Path.Direction.CW) else addRoundRect(window, 24f, 24f, Path.Direction.CW)
                }
            }
            fillPaint.color = backgroundMaskColor
            canvas.drawPath(path, fillPaint)
        }
        if (showShape) {
            strokePaint.color = shapeColor
            if (oval) canvas.drawOval(window, strokePaint) else canvas.drawRoundRect(window, 24f, 24f, strokePaint)
        }
    }
}

/** The guides that a document is framed in; [aspectRatio] is height over width, above 1 for an upright document. */
class UXDocumentMaskView(activity: Activity, aspectRatio: Float) {
    /**
     * Creating a UXDocumentMaskView adds a new overlay to the screen.
     */
    val mUXDocumentView = UXMaskView(activity, false)
    private var aspectRatio = aspectRatio
    /**
     * Derived from the starting ratio; changeGuidesOrientation can later set it apart from the
     * ratio.
     */
    private var orientation = if (aspectRatio > 1f) GuidesOrientation.VERTICAL else GuidesOrientation.HORIZONTAL

    init {
        // Starts with a white frame, then places the guides.
        setFaceMaskWrong()
        layoutGuides()
    }

    private fun layoutGuides() {
        mUXDocumentView.guidesRect = guidesRect(mUXDocumentView.canvasSize, aspectRatio, orientation)
        mUXDocumentView.invalidate()
    }

    fun setBackgroundMaskColor(color: Int) {
        mUXDocumentView.backgroundMaskColor = color
        mUXDocumentView.invalidate()
    }

    fun changeGuidesOrientation(orientation: GuidesOrientation) {
        this.orientation = orientation
        layoutGuides()
    }

    fun changeSize(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
        layoutGuides()
    }

    fun setFaceMaskRight() = setColor(activityColor(R.color.onboardingColorGreen))

    fun setFaceMaskWrong() = setColor(Color.WHITE)

    private fun activityColor(id: Int) = mUXDocumentView.context.getColor(id)

    private fun setColor(color: Int) {
        mUXDocumentView.shapeColor = color
        mUXDocumentView.invalidate()
    }

    companion object {
        /** The guides on [canvas]: centred at 43% of the height, 90% of the width wide (60% when upright). */
        fun guidesRect(canvas: UXSize, aspectRatio: Float, orientation: GuidesOrientation): Rect {
            // The ratio is kept when the orientation and the ratio agree (vertical and above 1, or
            // horizontal and at most 1) and inverted otherwise, so the guides always follow the
            // orientation: 1.5 with HORIZONTAL gives about 0.667.
            val ratio = if ((orientation == GuidesOrientation.VERTICAL) == (aspectRatio > 1f)) aspectRatio else 1f / aspectRatio
            var width = canvas.width * if (orientation == GuidesOrientation.VERTICAL) 0.6f else 0.9f
            var height = width * ratio
            // The height is capped at 70% of the canvas and the width shrunk to keep the ratio.
            // For example, a 1080x1920 canvas, HORIZONTAL, ratio 0.63 gives width 972, height
            // about 612 (under the 1344 cap) and Rect(54, 519, 1026, 1131).
            if (height > canvas.height * 0.7f) {
                height = canvas.height * 0.7f
                width = height / ratio
            }
            val centerX = canvas.width / 2f
            val centerY = canvas.height * 0.43f
            return Rect((centerX - width / 2).toInt(), (centerY - height / 2).toInt(), (centerX + width / 2).toInt(), (centerY + height / 2).toInt())
        }
    }
}

/** The document rectangle of the selfie challenge, at [rect] in screen pixels. */
class UXDocumentChallengeMaskView(activity: Activity, rect: Rect) {
    /**
     * Only a white outline at the given rectangle, with no tint around it.
     */
    private val view = UXMaskView(activity, false).apply {
        guidesRect = rect
        showBackground = false
        shapeColor = Color.WHITE
    }

    fun setDocMaskColor(ok: Boolean) {
        view.shapeColor = if (ok) view.context.getColor(R.color.onboardingColorGreen) else Color.WHITE
        view.invalidate()
    }

    fun hide() {
        // GONE stops drawing and touches, but the view stays in the hierarchy.
        view.visibility = View.GONE
    }
}

/** The oval a face is framed in, [aspectRatio] times higher than wide, 70% of the width wide. */
open class UXSelfieOvalMask(activity: Activity, aspectRatio: Float) {
    /**
     * 70% of the canvas wide, centred across, with its centre at 42% of the height; a 1080x1920
     * canvas with ratio 1.3 gives Rect(162, 315, 918, 1297). Unlike guidesRect, the height is not
     * capped.
     */
    val mUXMaskView = UXMaskView(activity, true).apply {
        val canvas = canvasSize
        val width = canvas.width * 0.7f
        val height = width * aspectRatio
        val top = canvas.height * 0.42f - height / 2
        guidesRect = Rect(((canvas.width - width) / 2).toInt(), top.toInt(), ((canvas.width + width) / 2).toInt(), (top + height).toInt())
    }

    fun setBackgroundMaskColor(color: Int) {
        mUXMaskView.backgroundMaskColor = color
        mUXMaskView.invalidate()
    }

    fun setFaceMaskColor(ok: Boolean) {
        mUXMaskView.shapeColor = if (ok) mUXMaskView.context.getColor(R.color.onboardingColorGreen) else Color.WHITE
        mUXMaskView.invalidate()
    }

    fun hideMask() {
        mUXMaskView.showShape = false
        mUXMaskView.invalidate()
    }

    /** While uploading: the oval goes and the whole screen is tinted. */
    fun hideMaskAndShowBackgroundColor() {
        // With the shape off and the background on, the even-odd path is only the full rectangle,
        // so the whole screen is tinted.
        mUXMaskView.showShape = false
        mUXMaskView.showBackground = true
        mUXMaskView.invalidate()
    }

    fun hideBackgroundColorAndShowMask() {
        // showBackground is left as it is, so an existing tint stays, now with the oval's hole
        // again.
        mUXMaskView.showShape = true
        mUXMaskView.invalidate()
    }
}

class UXSelfieMaskView(activity: Activity, aspectRatio: Float, binding: com.lordabex.onboarding.databinding.ActivitySelfieCapturerBinding) :
    UXSelfieOvalMask(activity, aspectRatio)

class UXSelfieWithChallengeMaskView(
    activity: Activity, aspectRatio: Float, binding: com.lordabex.onboarding.databinding.ActivitySelfieWithChallengeCapturerBinding
) : UXSelfieOvalMask(activity, aspectRatio)
