/*
 * Gson-mapped wrapper for one nullable documents string; an absent key stays null.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class Documents(
    @SerializedName("documents") val documents: String? = null
)
