package com.ixtefen.android.vodka.model

import android.util.Log

/**
 * Higher values mean more verbose output.
 */
enum class VodkaLogLevel(val value: Int) {
    None(0),
    Fatal(1),
    Error(10),
    Warning(20),
    Info(30),
    Debug(40),
    Verbose(50);

    companion object {
        // Unknown values fall back to Verbose
        private fun fromValue(level: Int): VodkaLogLevel {
            // For example, 15 matches no entry and becomes Verbose.
            return entries.find { it.value == level } ?: Verbose
        }

        // Maps a Vodka log level value to the matching android.util.Log priority
        fun mapVodkaLogLevelToAndroid(level: Int): Int {
            return when (fromValue(level)) {
                // None has no silent Android priority, so it shares ASSERT with Fatal.
                Fatal, None -> Log.ASSERT
                Error -> Log.ERROR
                Warning -> Log.WARN
                Info -> Log.INFO
                Debug -> Log.DEBUG
                Verbose -> Log.VERBOSE
            }
        }
    }
}
