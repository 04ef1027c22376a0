/*
 * Credentials type values, each mapped by Gson from the identical uppercase JSON string.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

enum class CredentialsType {
    @SerializedName("TRIAL") TRIAL,
    @SerializedName("DEVELOPMENT") DEVELOPMENT,
    @SerializedName("PRODUCTION") PRODUCTION
}
