/*
 * Serializable holder of one url string; decoding fails when the url key is missing.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskOpenManageSubscriptionParams(
    val url: String,
)
