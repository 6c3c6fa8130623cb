/*
 * Maps integer member event codes to enum constants.
 */
package com.ixtefen.android.vodka.model.unity

enum class MemberEventType(val value: Int) {
    JOIN(0),
    LEAVE(1),
    START_SPEAKING(2),
    STOP_SPEAKING(3);

    companion object {
        private val map = values().associateBy(MemberEventType::value)
        /**
         * Returns null for unmatched integers, for example 4.
         */
        fun fromInt(type: Int) : MemberEventType? = map[type]
    }
}
