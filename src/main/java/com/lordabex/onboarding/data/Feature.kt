/*
 * Gson-mapped feature entry; every field is nullable, so missing JSON keys stay null.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("description") val description: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("state") val state: String? = null
)
