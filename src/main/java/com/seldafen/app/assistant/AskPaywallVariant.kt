/*
 * Lists three presentation variants, serialized by lowercase name.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the Ask paywall presents.
 */
@Serializable
enum class AskPaywallVariant {
    /**
     * Decoding a string outside these three names fails unless the Json decoder is configured
     * otherwise.
     */
    @SerialName("offer") OFFER,
    @SerialName("payment") PAYMENT,
    @SerialName("unconfirmed") UNCONFIRMED,
}
