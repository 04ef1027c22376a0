/*
 * Checks how OnboardingConfigSerialized and StageConfig map to JSON with kotlinx.serialization's
 * default Json. It covers a full round trip, a document without stages, and a stage without its
 * name.
 */
package com.lordabex.onboarding

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalSerializationApi::class)
class SerializationTest {
    /**
     * The companion object is itself the serializer passed to encode and decode.
     */
    private val serializer = OnboardingConfigSerialized.Companion

    @Test
    fun configRoundTripsAndLeavesOutNullFields() {
        val config = OnboardingConfigSerialized(
            arrayListOf(StageConfig("selfie"), StageConfig("otd", otdTitle = "Bill", category = "bill")),
            componentName = "app", forceStagesOrder = true
        )
        // Default Json does not write properties that equal their defaults, so the unset nullable
        // fields are missing from the output.
        val json = Json.encodeToString(serializer, config)
        assertEquals(
            """{"stages":[{"stage":"selfie"},{"stage":"otd","otdTitle":"Bill","category":"bill"}],"componentName":"app","forceStagesOrder":true}""",
            json
        )
        val decoded = Json.decodeFromString(serializer, json)
        assertEquals(listOf("selfie", "otd"), decoded.stages.map { it.stage })
        assertEquals("bill", decoded.stages[1].category)
        // A field absent from the JSON decodes as null.
        assertNull(decoded.askForPermission)
        assertEquals(true, decoded.forceStagesOrder)
    }

    @Test
    fun missingStagesDecodeAsAnEmptyList() {
        // Without "stages", decoding gives an empty list rather than failing.
        val decoded = Json.decodeFromString(serializer, """{"askForPermission":false}""")
        assertTrue(decoded.stages.isEmpty())
        assertEquals(false, decoded.askForPermission)
    }

    @Test(expected = SerializationException::class)
    fun aStageWithoutItsNameDoesNotDecode() {
        // The stage field is required, and default Json also rejects the unknown "type" key, so
        // either fault throws SerializationException.
        Json.decodeFromString(StageConfig.serializer(), """{"type":"idcard"}""")
    }
}
