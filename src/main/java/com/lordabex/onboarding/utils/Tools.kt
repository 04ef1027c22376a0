/*
 * Small shared helpers: a Play Services check, alpha replacement for ARGB colours, file deletion
 * from a path or file URI, and on/off text for the flash state.
 */
package com.lordabex.onboarding.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File

/**
 * True only for SUCCESS; any other status, such as missing or needing an update, counts as
 * unavailable.
 */
fun isGooglePlayServicesAvailable(context: Context): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

/** [color] with its alpha replaced by [alpha] (0-255). */
fun getColorWithAlpha(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)

/** Deletes the file at [path], a plain path or a file: URI. */
fun deleteFile(path: String) {
    File(if (path.startsWith("file:")) java.net.URI(path).path else path).delete()
}

object FlashStatus {
    fun verboseStatus(on: Boolean) = if (on) "on" else "off"
}
