/*
 * Converts StageConfig to and from a structure of up to five string elements by hand, so that null
 * optional fields are left out instead of being written as nulls. serialize and deserialize share
 * the descriptor's element order: stage at 0, then type, issuingCountry, otdTitle and category at
 * 1 to 4.
 */
package com.lordabex.onboarding

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes stage always and each optional field only when it is set; a missing stage fails to
 * decode.
 */
object StageConfigSerializer : KSerializer<StageConfig> {
    // Element indices 0 to 4 match the ones used in serialize and deserialize.
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StageConfig") {
        element<String>("stage")
        element<String>("type", isOptional = true)
        element<String>("issuingCountry", isOptional = true)
        element<String>("otdTitle", isOptional = true)
        element<String>("category", isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: StageConfig) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeStringElement(descriptor, 0, value.stage)
        // List position i goes to element i + 1, so this list must keep the descriptor's order;
        // for StageConfig("s", null, "ES", null, null) only elements 0 and 2 are written.
        listOf(value.type, value.issuingCountry, value.otdTitle, value.category).forEachIndexed { i, field ->
            if (field != null) {
                compositeEncoder.encodeStringElement(descriptor, i + 1, field)
            }
        }
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): StageConfig {
        val compositeDecoder = decoder.beginStructure(descriptor)
        var stage: String? = null
        // Slot index - 1 holds each optional element; one not met in the input stays null, and one
        // met twice keeps its last value.
        val optional = arrayOfNulls<String>(4)
        while (true) {
            when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break
                0 -> stage = compositeDecoder.decodeStringElement(descriptor, index)
                in 1..4 -> optional[index - 1] = compositeDecoder.decodeStringElement(descriptor, index)
                else -> throw SerializationException("Unknown index $index")
            }
        }
        compositeDecoder.endStructure(descriptor)
        return StageConfig(
            stage ?: throw SerializationException("stage is missing"),
            optional[0], optional[1], optional[2], optional[3]
        )
    }
}
