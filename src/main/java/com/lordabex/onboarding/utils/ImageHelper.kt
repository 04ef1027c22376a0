/*
 * Rounds the corners of a bitmap by drawing it through a rounded-rectangle mask on a new bitmap of
 * the same size.
 */
package com.lordabex.onboarding.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

object ImageHelper {
    /** A copy of [bitmap] with its corners rounded by [pixels]. */
    fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        // ARGB_8888 has an alpha channel, so the cut corners can stay transparent whatever the
        // input's config is.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        // The opaque rounded shape is drawn first to serve as the mask, with the same radius on
        // both axes.
        canvas.drawRoundRect(RectF(rect), pixels.toFloat(), pixels.toFloat(), paint)
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so everything outside
        // the rounded corners stays transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }
}
