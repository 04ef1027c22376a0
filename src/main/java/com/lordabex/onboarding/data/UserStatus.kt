/*
 * Gson-mapped user status; uploadedSelfie reads the uploaded_face key, and other trusted documents
 * reuse the Feature shape.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class UserStatus(
    @SerializedName("documents") val documents: List<Documents>? = null,
    @SerializedName("other_trusted_documents") val otherTrustedDocuments: List<Feature>? = null,
    @SerializedName("uploaded_face") val uploadedSelfie: Boolean
)
