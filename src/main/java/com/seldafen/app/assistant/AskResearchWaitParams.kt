/*
 * Holds one integer, serialized under the key after_s by kotlinx.serialization.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskResearchWaitParams(
    @SerialName("after_s") val afterS: Int,
)
