/*
 * Gson-serializable wrapper that pairs an event type with its payload string.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaPayload(
    @SerializedName("event_type") val eventType: EventType,
    @SerializedName("event_payload") val payload: String
)
