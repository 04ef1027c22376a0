/*
 * Holds a successful backend answer and passes it through a Parcel as the status code and then the
 * body, read back in the same order.
 */
package com.lordabex.onboarding.client

import android.os.Parcel
import android.os.Parcelable

/** A successful answer of the backend: its HTTP status code and its body. */
class ResponseMessage(val statusCode: Int, val content: String) : Parcelable {

    override fun toString() = "$statusCode $content"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(statusCode)
        dest.writeString(content)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResponseMessage> {
            // A null body reads back as an empty string.
            override fun createFromParcel(source: Parcel) = ResponseMessage(source.readInt(), source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<ResponseMessage>(size)
        }
    }
}
