package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape for the switch-location params. */
@Serializable
data class AskSwitchLocationParams(
    @SerialName("catalog_id") val catalogId: String? = null,
    val strategy: AskStrategy? = null,
)
