package com.seldafen.core.wire

import kotlinx.serialization.Serializable

/** Account tiers and their wire values. */
@Serializable
enum class Tier(val wireValue: String) {
    /**
     * With no SerialName, the serializer encodes constant names like FREE, not wireValue.
     */
    FREE("free"),
    PRO("pro"),
    PREMIUM("premium"),
}
