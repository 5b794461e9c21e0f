/*
 * Checks the Schema builder's compact JSON output and its refusals, and AllayApi.satisfies, which
 * matches a version against a required one.
 */
package chat.allay.expansion

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SchemaTest {
    @Test
    fun `a built schema is compact JSON in declaration order with its required names`() {
        // Each property takes a name, description, required flag and then limits; the empty
        // description of count and the null one of tags are both left out of the JSON.
        val schema = Schema.arguments()
            .string("name", "say \"hi\"\n", true, 16)
            .integer("count", "", false, 1, 64)
            .choice("mode", "which", true, "fast", "slow")
            .strings("tags", null, false, 3)
        assertEquals(
            """{"type":"object","properties":{"name":{"type":"string","description":"say \"hi\"\n","maxLength":16},""" +
                """"count":{"type":"integer","minimum":1,"maximum":64},"mode":{"type":"string","description":"which","enum":["fast","slow"]},""" +
                """"tags":{"type":"array","items":{"type":"string"},"maxItems":3}},"required":["name","mode"]}""",
            schema.toJson(),
        )
        // An empty schema still has properties, and it has no required key.
        assertEquals("""{"type":"object","properties":{}}""", Schema.none().toJson())
    }

    @Test
    fun `an unbounded number still gives valid JSON`() {
        // Negative infinity has no JSON number, so the minimum is written as null.
        val json = Schema.arguments().number("x", "any", false, Double.NEGATIVE_INFINITY, 2.5).toJson()
        val x = Json.parseToJsonElement(json).jsonObject["properties"]!!.jsonObject["x"]!!.jsonObject
        assertEquals("null", x["minimum"].toString())
        assertEquals("2.5", x["maximum"].toString())
    }

    @Test
    fun `bad names, and properties added to a schema given as JSON, are refused`() {
        // An uppercase name, a property added to a schema given as JSON, and this object property
        // are each refused.
        assertFailsWith<IllegalArgumentException> { Schema.arguments().bool("Name", "", false) }
        assertFailsWith<IllegalStateException> { Schema.json("{}").bool("ok", "", false) }
        assertFailsWith<IllegalArgumentException> { Schema.arguments().`object`("home", "", false, Schema.arguments()) }
    }

    @Test
    fun `an API version is met by the same major line, not older`() {
        // A bare major version counts, and a newer minor or patch within the same major line
        // satisfies the requirement.
        assertTrue(AllayApi.satisfies("2.0.0", "2"))
        assertTrue(AllayApi.satisfies("1.3.0", "1.2.9"))
        assertFalse(AllayApi.satisfies("2.0.0", "2.1.0"))
        // A newer major line does not satisfy an older requirement; a null or non-numeric
        // requirement is never met.
        assertFalse(AllayApi.satisfies("2.0.0", "1.0.0"))
        assertFalse(AllayApi.satisfies("2.0.0", null))
        assertFalse(AllayApi.satisfies("2.0.0", "v2"))
    }
}
