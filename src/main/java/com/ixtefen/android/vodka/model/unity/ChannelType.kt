/*
 * Two constants only; code switching on it has no other case.
 */
package com.ixtefen.android.vodka.model.unity

/**
 * How the voice server mixes a channel: forwarding each stream (SFU) or mixing them (MCU).
 */
enum class ChannelType {
    SFU,
    MCU
}
