/*
 * Models the results a client reports back as one sealed hierarchy, so kotlinx.serialization can
 * encode and decode any subclass polymorphically through the AskEvent base type.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Typed client → server events, told apart by the "kind" discriminator.
 */
@Serializable
@JsonClassDiscriminator("kind")
sealed class AskEvent {
    /**
     * Encoded with kind "action_result" and the key "action_id". Because code defaults to null,
     * input without that key still decodes.
     */
    @Serializable @SerialName("action_result")
    data class ActionResult(
        @SerialName("action_id") val actionId: String,
        val outcome: AskActionOutcome,
        val code: String? = null,
    ) : AskEvent()

    /**
     * Unlike ActionResult, this carries no id, so it names no particular confirmation.
     */
    @Serializable @SerialName("confirm_result")
    data class ConfirmResult(
        val outcome: AskConfirmOutcome,
        val code: String? = null,
    ) : AskEvent()

    /**
     * offerId is read and written under the key "offer_id".
     */
    @Serializable @SerialName("purchase_result")
    data class PurchaseResult(
        @SerialName("offer_id") val offerId: String,
        val outcome: AskPurchaseOutcome,
    ) : AskEvent()

    /**
     * As a data object with no fields, its JSON holds only the kind value.
     */
    @Serializable @SerialName("diag_declined")
    data object DiagDeclined : AskEvent()
}
