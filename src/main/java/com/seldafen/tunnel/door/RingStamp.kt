package com.seldafen.tunnel.door

/** Where a ring key was presented: at a location, presented somewhere unknown, or never. */
sealed interface RingStamp {
    data class At(val location: String) : RingStamp

    data object Unknown : RingStamp

    data object Never : RingStamp
}
