/*
 * Carries the capture screens' options between activities; a no-argument construction gives two
 * attempts, no dismiss button and no torch.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable

/** Options of a document stage's capture screens. attemptsToShowManualAlert 0 never offers manual capture. */
class DocumentStageConfig(
    var attemptsToShowManualAlert: Int = 2,
    var withDismissButton: Boolean = false,
    var withTorchFlash: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Written in constructor order, so CREATOR can pass its three reads straight to the
     * constructor; the booleans travel as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(attemptsToShowManualAlert)
        dest.writeInt(if (withDismissButton) 1 else 0)
        dest.writeInt(if (withTorchFlash) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentStageConfig> {
            override fun createFromParcel(source: Parcel) =
                DocumentStageConfig(source.readInt(), source.readInt() == 1, source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<DocumentStageConfig>(size)
        }
    }
}
