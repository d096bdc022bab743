package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multihop count setting.
 *
 * [wireValue] is the string form of each setting, the same string used as its serial name.
 */
@Serializable
enum class HopSetting(val wireValue: String) {
    /**
     * Keep each serial name equal to its wireValue; nothing enforces it.
     */
    @SerialName("single")
    SINGLE("single"),

    @SerialName("automatic")
    AUTOMATIC("automatic"),

    @SerialName("always")
    ALWAYS("always"),

    @SerialName("always_three")
    ALWAYS_THREE("always_three");

    /** True for the always-multihop settings. */
    val isAlways: Boolean
        get() = (this == ALWAYS || this == ALWAYS_THREE)

    /** Hop count for this setting. */
    val hops: Int
        get() = when (this) {
            SINGLE -> 1
            ALWAYS_THREE -> 3
            // AUTOMATIC reports two hops like ALWAYS but isAlways stays false, so hops alone can't
            // tell them apart.
            ALWAYS, AUTOMATIC -> 2
        }

    companion object {
        /** Default setting for an unknown or missing hop value. */
        val fallback: HopSetting = AUTOMATIC
    }
}
