package com.seldafen.app.assistant

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Capabilities describing what the device can execute: the contract version, the supported
 * blocks, actions, settable settings per screen, screens, diagnostics and features.
 * `v` and `tolerant` are always serialized, even when they hold their defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AskCaps(
    @EncodeDefault
    val v: Int = 2,
    @EncodeDefault
    val tolerant: Boolean = true,
    val blocks: List<String> = emptyList(),
    val actions: List<String> = emptyList(),
    /** screen route → settable setting keys. */
    val settings: Map<String, List<String>> = emptyMap(),
    val screens: List<String> = emptyList(),
    /** Diagnostics captions. */
    val diag: List<String> = emptyList(),
    val features: List<String> = emptyList(),
) {
    /**
     * The flag sits in the companion rather than the constructor, so it is never part of the
     * serialized capabilities. Being a compile-time constant, its value is inlined wherever it is
     * read.
     */
    companion object {
        /** Whether the local picker's choices are treated as proven. */
        const val LOCAL_PICKER_PROVEN: Boolean = true
    }
}
