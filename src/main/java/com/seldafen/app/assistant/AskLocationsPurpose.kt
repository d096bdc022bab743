package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a list was requested. Only ``switch`` exists. */
@Serializable
enum class AskLocationsPurpose {
    /**
     * Encoded and decoded as "switch"; renaming this constant leaves the JSON value unchanged.
     */
    @SerialName("switch") SWITCH,
}
