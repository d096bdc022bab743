package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One location entry: the catalog id, its status and the minimum tier needed
 * to use it.
 */
@Serializable
data class AskLocationItem(
    @SerialName("catalog_id") val catalogId: String,
    val status: String,
    @SerialName("min_tier") val minTier: String,
)
