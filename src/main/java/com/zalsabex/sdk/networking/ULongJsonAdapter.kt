/*
 * Converts JSON integers to and from decimal strings, so unsigned 64-bit ids that do not fit in a
 * Long survive Gson parsing exactly.
 */
package com.zalsabex.sdk.networking

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ULongJsonAdapter : JsonDeserializer<String>, JsonSerializer<String> {
    /**
     * Numeric strings are accepted too. For example, 18446744073709551615 becomes the same digits
     * as a String. Any element that cannot be read as an integer yields "" instead of throwing.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String =
        try {
            json.asBigInteger.toString()
        } catch (e: Exception) {
            ""
        }

    /**
     * Unparseable text, including "", is written as the number 0.
     */
    override fun serialize(src: String, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(
        src.toBigIntegerOrNull() ?: 0
    )
}
