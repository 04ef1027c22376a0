/*
 * Draws a round shutter and adds it to the host activity's content view itself, at a spot worked
 * out from the canvas size; the colour enum sets its fill.
 */
package com.lordabex.onboarding.ui.components

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.lordabex.onboarding.ux.UXSize

enum class ShutterButtonColor(val color: Int) {
    WHITE(Color.WHITE),
    GREEN(Color.rgb(0x2E, 0x9E, 0x4F)),
}

/**
 * The round shutter. It puts itself on the activity near the bottom of [canvasSize], centred, or
 * at the left quarter when [locationLeft] (the centre is taken by other buttons), in place of the
 * shutter that was there.
 */
class ShutterButton(
    context: Context,
    canvasSize: UXSize,
    locationLeft: Boolean = false,
    color: ShutterButtonColor = ShutterButtonColor.GREEN
) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.color }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f; this.color = Color.DKGRAY }

    init {
        // The diameter is 18% of the canvas width, so a 1080 px canvas gives 194 px, centred at x
        // 540, or at x 270 on the left.
        val size = (canvasSize.width * 0.18f).toInt()
        val centerX = if (locationLeft) canvasSize.width * 0.25f else canvasSize.width / 2f
        isClickable = true
        contentDescription = "shutter"
        // The context must be an Activity or this cast throws; toList copies the children so that
        // any earlier shutter can be removed while iterating.
        val content = (context as Activity).findViewById<ViewGroup>(android.R.id.content)
        content.children.filterIsInstance<ShutterButton>().toList().forEach { content.removeView(it) }
        context.addContentView(this, FrameLayout.LayoutParams(size, size))
        x = centerX - size / 2f
        y = canvasSize.height * 0.8f - size / 2f
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is pulled in by the 6 px stroke width so the ring is not clipped at the
        // view's edge.
        val radius = width / 2f - ring.strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, radius, fill)
        canvas.drawCircle(width / 2f, height / 2f, radius, ring)
    }
}
