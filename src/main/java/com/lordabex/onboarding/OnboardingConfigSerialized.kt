/*
 * Holds an onboarding configuration (a list of stage configs plus four optional settings) and
 * serializes it with a hand-written kotlinx.serialization serializer in its companion object.
 * serialize always writes the stage list, then writes each optional field only if it is non-null.
 * deserialize reads element indices in a loop until DECODE_DONE, collects values into locals, and
 * builds the object once at the end. The descriptor, serialize and deserialize must agree on the
 * same element indices.
 */
package com.lordabex.onboarding

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@ExperimentalSerializationApi
@Serializable(OnboardingConfigSerialized.Companion::class)
class OnboardingConfigSerialized {
    var stages: ArrayList<StageConfig>
    var componentName: String? = null
    var componentVersion: String? = null
    var askForPermission: Boolean? = null
    var forceStagesOrder: Boolean? = null

    constructor(
        stages: ArrayList<StageConfig>,
        componentName: String? = null,
        componentVersion: String? = null,
        askForPermission: Boolean? = null,
        forceStagesOrder: Boolean? = null
    ) {
        this.stages = stages
        this.componentName = componentName
        this.componentVersion = componentVersion
        this.askForPermission = askForPermission
        this.forceStagesOrder = forceStagesOrder
    }

    @ExperimentalSerializationApi
    @Serializer(forClass = OnboardingConfigSerialized::class)
    companion object : KSerializer<OnboardingConfigSerialized> {
        /**
         * Element order here fixes the indices 0 to 4 that serialize and deserialize use, so
         * adding or moving a field means changing all three together, or values land in the wrong
         * property.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("OnboardingConfigSerialized") {
            element<List<StageConfig>>("stages")
            element<String>("componentName", isOptional = true)
            element<String>("componentVersion", isOptional = true)
            element<Boolean>("askForPermission", isOptional = true)
            element<Boolean>("forceStagesOrder", isOptional = true)
        }

        override fun serialize(encoder: Encoder, value: OnboardingConfigSerialized) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            // Stages are written unconditionally at index 0, so an empty list is still encoded.
            compositeEncoder.encodeSerializableElement(descriptor, 0, ListSerializer(StageConfig.serializer()), value.stages)
            // Optional fields are only written when set
            if (value.componentName != null) {
                // The !! is needed because Kotlin cannot smart-cast a mutable property of another
                // object after the null check.
                compositeEncoder.encodeStringElement(descriptor, 1, value.componentName!!)
            }
            if (value.componentVersion != null) {
                compositeEncoder.encodeStringElement(descriptor, 2, value.componentVersion!!)
            }
            if (value.askForPermission != null) {
                compositeEncoder.encodeBooleanElement(descriptor, 3, value.askForPermission!!)
            }
            if (value.forceStagesOrder != null) {
                compositeEncoder.encodeBooleanElement(descriptor, 4, value.forceStagesOrder!!)
            }
            compositeEncoder.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): OnboardingConfigSerialized {
            val compositeDecoder = decoder.beginStructure(descriptor)
            // If the input has no stages element, this falls back to an empty list, even though
            // the descriptor does not mark stages as optional.
            var stages: List<StageConfig> = emptyList()
            var componentName: String? = null
            var componentVersion: String? = null
            var askForPermission: Boolean? = null
            var forceStagesOrder: Boolean? = null
            while (true) {
                // The decoder reports indices in input order, so fields may arrive in any order
                // and a repeated field keeps its last value; any index outside 0 to 4 throws.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> stages = compositeDecoder.decodeSerializableElement(
                        descriptor, index, ListSerializer(StageConfig.serializer())
                    )
                    1 -> componentName = compositeDecoder.decodeStringElement(descriptor, index)
                    2 -> componentVersion = compositeDecoder.decodeStringElement(descriptor, index)
                    3 -> askForPermission = compositeDecoder.decodeBooleanElement(descriptor, index)
                    4 -> forceStagesOrder = compositeDecoder.decodeBooleanElement(descriptor, index)
                    else -> throw SerializationException("Unknown index $index")
                }
            }
            compositeDecoder.endStructure(descriptor)
            // The decoded list is copied into a new ArrayList because the constructor takes an
            // ArrayList, not a List.
            return OnboardingConfigSerialized(
                ArrayList(stages),
                componentName,
                componentVersion,
                askForPermission,
                forceStagesOrder
            )
        }
    }
}
