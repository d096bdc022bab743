package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {

    /**
     * In-conversation purchase offer: the products that can be bought, the purchase mode,
     * and the fallback text.
     */
    @Serializable @SerialName("plan_offer")
    data class PlanOffer(
        @SerialName("offer_id")
        val offerId: String,
        @SerialName("purchase_mode")
        val purchaseMode: AskPurchaseMode,
        val products: List<AskPlanProduct>,
        /** Trigger that surfaced the offer; null when absent. */
        @SerialName("trigger_code")
        val triggerCode: String? = null,
        /** Optional "keep me free" option; null when absent. */
        @SerialName("stay_free")
        val stayFree: AskStayFree? = null,
        /** Disclosure texts; empty when absent from the payload. */
        val disclosures: List<String> = emptyList(),
        override val fallback: String,
    ) : AskBlock()
}
