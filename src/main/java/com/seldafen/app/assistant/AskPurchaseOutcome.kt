package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How an in-chat purchase ended, written as its lowercase SerialName. */
@Serializable
enum class AskPurchaseOutcome {
    @SerialName("purchased") PURCHASED,
    @SerialName("pending") PENDING,
    @SerialName("cancelled") CANCELLED,
    @SerialName("failed") FAILED,
}
