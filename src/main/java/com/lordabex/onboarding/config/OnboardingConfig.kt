/*
 * Holds the onboarding a host asks for and moves it between components as a Parcel. It is built
 * directly or by fromDictionary, which turns the map React Native sends into JSON, decodes it into
 * OnboardingConfigSerialized and builds each stage from it. validate checks the stages before use.
 * The client comes from the token and is never written to the Parcel, so it is created again
 * whenever a config is rebuilt.
 */
package com.lordabex.onboarding.config

import android.os.Parcel
import android.os.Parcelable
import com.lordabex.onboarding.OnboardingConfigSerialized
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.stages.OnboardingStage
import com.lordabex.onboarding.stages.TypeStage
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.Serializable

/** The onboarding a host asks for: the user, the stages in order and how they run. */
class OnboardingConfig(
    val userToken: String,
    val onboardingStages: List<OnboardingStage>,
    val askForPermission: Boolean = false,
    val forceStagesOrder: Boolean = false,
    val componentName: String? = null,
    val componentVersion: String? = null
) : Parcelable {

    /**
     * A new client for each config, built from the same token and left out of the Parcel.
     */
    val onboardingClient = OnboardingClient(userToken)

    /** An other-trusted-document stage needs its title and category. */
    fun validate(): Boolean = onboardingStages
        .filter { it.typeStage == TypeStage.OTHER_TRUSTED_DOCUMENT }
        .all { !it.otdTitle.isNullOrBlank() && !it.category.isNullOrBlank() }

    /** The config as a plain map, as it is published in events. */
    fun toMap(): Map<String, Any> = mapOf(
        "stages" to onboardingStages.map { it.typeStage.string },
        "askForPermission" to askForPermission,
        "forceStagesOrder" to forceStagesOrder
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The field order here must match createFromParcel, and the booleans are written as 1 or
        // 0.
        dest.writeString(userToken)
        dest.writeTypedList(onboardingStages)
        dest.writeInt(if (askForPermission) 1 else 0)
        dest.writeInt(if (forceStagesOrder) 1 else 0)
        dest.writeString(componentName)
        dest.writeString(componentVersion)
    }

    companion object {
        /**
         * Keys the serialized class does not know are ignored instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Reads the config as React Native sends it: a map with "stages" (each with "stage" and
         * optional "type", "issuingCountry", "otdTitle", "category"), "askForPermission",
         * "forceStagesOrder", "componentName" and "componentVersion".
         */
        @OptIn(ExperimentalSerializationApi::class)
        fun fromDictionary(dictionary: Serializable, userToken: String): OnboardingConfig {
            val serialized = json.decodeFromJsonElement(OnboardingConfigSerialized.Companion, toJson(dictionary))
            // A missing askForPermission counts as false, and the same value is passed to every
            // stage.
            val askForPermission = serialized.askForPermission ?: false
            val stages = serialized.stages.map { OnboardingStage.fromStageConfig(it, userToken, askForPermission) }
            return OnboardingConfig(
                userToken, stages, askForPermission, serialized.forceStagesOrder ?: false,
                serialized.componentName, serialized.componentVersion
            )
        }

        /**
         * Converts the collections recursively into JSON: map keys become strings, booleans and
         * numbers keep their type, and anything else becomes its toString, so an enum becomes its
         * name.
         */
        private fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
            is Iterable<*> -> JsonArray(value.map { toJson(it) })
            is Array<*> -> JsonArray(value.map { toJson(it) })
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingConfig> {
            override fun createFromParcel(source: Parcel) = OnboardingConfig(
                source.readString()!!,
                source.createTypedArrayList(OnboardingStage.CREATOR)!!,
                source.readInt() == 1,
                source.readInt() == 1,
                source.readString(),
                source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<OnboardingConfig>(size)
        }
    }
}
