/*
 * Holds per-side framing values, filled from the server's JSON by parse and passed between screens
 * as a Parcelable.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** How each side of a document is framed, as the server's document properties give it. */
class DocumentProperties() : Parcelable {
    /**
     * These defaults stay when the server's JSON leaves out the side or the field.
     */
    var frontAspectRatio = 0.64f
    var backAspectRatio = 0.64f
    var frontNeedsOrientationButtons = false
    var backNeedsOrientationButtons = false

    /** Reads {"front": {"aspect_ratio", "needs_orientation_buttons"}, "back": {...}}; a missing side keeps its defaults. */
    fun parse(json: JSONObject) {
        json.optJSONObject("front")?.let {
            // The current value is the fallback, so with {"front": {"aspect_ratio": 0.7}} the
            // front ratio becomes 0.7 and every other value keeps what it had, including values
            // set by an earlier parse.
            frontAspectRatio = it.optDouble("aspect_ratio", frontAspectRatio.toDouble()).toFloat()
            frontNeedsOrientationButtons = it.optBoolean("needs_orientation_buttons", frontNeedsOrientationButtons)
        }
        json.optJSONObject("back")?.let {
            backAspectRatio = it.optDouble("aspect_ratio", backAspectRatio.toDouble()).toFloat()
            backNeedsOrientationButtons = it.optBoolean("needs_orientation_buttons", backNeedsOrientationButtons)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(frontAspectRatio)
        dest.writeFloat(backAspectRatio)
        // Booleans travel as 1 or 0 and are read back with == 1; the four values must be written
        // and read in this order.
        dest.writeInt(if (frontNeedsOrientationButtons) 1 else 0)
        dest.writeInt(if (backNeedsOrientationButtons) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentProperties> {
            // The no-argument constructor sets the defaults first, then every field is overwritten
            // from the parcel.
            override fun createFromParcel(source: Parcel) = DocumentProperties().apply {
                frontAspectRatio = source.readFloat()
                backAspectRatio = source.readFloat()
                frontNeedsOrientationButtons = source.readInt() == 1
                backNeedsOrientationButtons = source.readInt() == 1
            }

            override fun newArray(size: Int) = arrayOfNulls<DocumentProperties>(size)
        }
    }
}
