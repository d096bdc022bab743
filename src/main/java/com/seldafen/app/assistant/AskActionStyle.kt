/*
 * Two serialized visual weights for an Ask chip, encoded as lowercase names.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The chip's visual weight. */
@Serializable
enum class AskActionStyle {
    @SerialName("primary") PRIMARY,

    @SerialName("secondary") SECONDARY,
}
