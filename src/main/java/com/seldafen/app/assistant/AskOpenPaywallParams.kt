/*
 * Serializable pair of an AskPaywallVariant and an offer id.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskOpenPaywallParams(
    val variant: AskPaywallVariant,
    @SerialName("offer_id")
    val offerId: String,
)
