package com.seldafen.tunnel.service

import com.seldafen.core.wire.Overlay

/**
 * Family overlay hook. The overlay is returned unchanged; [overlay]'s `debug` and
 * `property` arguments are accepted but not used.
 */
object FamilyLab {
    @Suppress("UNUSED_PARAMETER")
    fun overlay(
        overlay: Overlay,
        debug: Boolean = false,
        property: (String) -> String? = { null },
    ): Overlay {
        // The same overlay instance comes back; debug and property never affect the result.
        return overlay
    }
}
