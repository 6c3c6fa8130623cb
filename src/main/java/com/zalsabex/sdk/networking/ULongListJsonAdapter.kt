/*
 * Applies the single-uid string conversion to each element of a JSON array, in both directions, so
 * integer ids are kept as decimal strings.
 */
package com.zalsabex.sdk.networking

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ULongListJsonAdapter : JsonDeserializer<List<String>>, JsonSerializer<List<String>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<String> =
        json.asJsonArray.map {
            try {
                // extract ulong from json in case of number.
                it.asBigInteger.toString()
            } catch (e: Exception) {
                // element is not a valid integer
                ""
            }
        }

    override fun serialize(src: List<String>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jsonArray = JsonArray()
        src.forEach {
            // Any string that is not an integer is written as 0, so an "" produced by deserialize
            // comes back as 0.
            val bigIntVal = it.toBigIntegerOrNull() ?: 0
            jsonArray.add(bigIntVal)
        }
        return jsonArray
    }
}
