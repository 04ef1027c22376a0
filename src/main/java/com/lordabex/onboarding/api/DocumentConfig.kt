/*
 * Carries the document a capture screen works on between activities as a Parcelable, with the
 * enums written by name.
 */
package com.lordabex.onboarding.api

import android.os.Parcel
import android.os.Parcelable

/**
 * The document a capture is for. An issuingCountry of "SELECT" means the user chose
 * selectedIssuingCountry; "AUTO" means the country is not shown.
 */
class DocumentConfig(
    val type: DocumentType,
    val side: DocumentSide?,
    val issuingCountry: String,
    val selectedIssuingCountry: String,
    val documentId: String?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The write order is the read order in CREATOR; changing one without the other shifts every
     * field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(side?.name)
        dest.writeString(issuingCountry)
        dest.writeString(selectedIssuingCountry)
        dest.writeString(documentId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentConfig> {
            override fun createFromParcel(source: Parcel) = DocumentConfig(
                DocumentType.valueOf(source.readString()!!),
                source.readString()?.let { DocumentSide.valueOf(it) },
                source.readString()!!,
                source.readString()!!,
                source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<DocumentConfig>(size)
        }
    }
}
