/*
 * A closed set of five event kinds, each a bare constant without fields.
 */
package com.ixtefen.android.vodka.model

/**
 * The event kinds sent to /LogEvent; Gson writes the constant's name.
 */
enum class EventType {
    VodkaJoin,
    VodkaSignalingLogin,
    VodkaAuth,
    VodkaVoiceConnect,
    VodkaVoiceQuality
}
