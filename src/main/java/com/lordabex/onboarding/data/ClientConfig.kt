/*
 * Gson-mapped client configuration with optional features and credentials type.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class ClientConfig(
    @SerializedName("features") val feature: List<Feature>? = null,
    @SerializedName("credentials_type") val credentialsType: CredentialsType? = null
) {
    fun hasFeature(name: String): Boolean {
        // A null list yields false; only name is compared, not state.
        feature?.forEach{
            if(it.name == name
            ) {
                return true
            }
        }
        return false
    }
}
