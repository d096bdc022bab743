package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A single content block of one ask reply.
 *
 * Every block carries [fallback]: a plain-text rendering of the block.
 */
@Serializable
@JsonClassDiscriminator("type")
public sealed class AskBlock {
    /** Plain-text rendering of this block. */
    public abstract val fallback: String

    /** An action block. */
    @Serializable
    @SerialName("action")
    public data class Action(
        /** The action's key. */
        @SerialName("action_id")
        val actionId: String,
        /** Key of the label. */
        @SerialName("label_key")
        val labelKey: String,
        /** Display text of the label. */
        val label: String,
        /** The display style of the action. */
        val style: AskActionStyle,
        override val fallback: String,
    ) : AskBlock()

    /** A set of choices the user can pick from. */
    @Serializable
    @SerialName("choices")
    public data class Choices(
        val items: List<String>,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Selected when the "type" field equals "code". No property here may be named "type", as it
     * would clash with the discriminator. No field has a default, so decoding fails if any is
     * missing.
     */
    @Serializable
    @SerialName("code")
    public data class Code(

        /** Declared language/kind metadata. */
        public val kind: AskCodeKind,

        /** The code text for the [kind]. */
        public val value: String,

        /** Expiry timestamp of the block, serialized as `expires_at`. */
        @SerialName("expires_at")
        public val expiresAt: Long,

        /** Plain-text summary of the block. Required on the wire. */
        public override val fallback: String,
    ) : AskBlock()

    /**
     * Proposal of an action for the user to confirm. [params] defaults to
     * [JsonNull] and is only written when it differs from that default.
     */
    @Serializable
    @SerialName("confirm")
    data class Confirm(
        @SerialName("action_id") val actionId: String,
        @SerialName("summary_key") val summaryKey: String,
        val params: JsonElement = JsonNull,
        val destructive: Boolean,
        @SerialName("expires_at") val expiresAt: Long,
        override val fallback: String,
    ) : AskBlock()

    /**
     * A block carrying any number of action ids. Defaults to an empty list
     * when the field is absent.
     */
    @Serializable
    @SerialName("connection")
    data class Connection(
        @SerialName("action_ids") val actionIds: List<String> = emptyList(),
        override val fallback: String,
    ) : AskBlock()

    /**
     * A missing alternatives field decodes as an empty list.
     */
    @Serializable
    @SerialName("denied")
    data class Denied(
        val code: String,
        @SerialName("reason_key") val reasonKey: String,
        override val fallback: String,
        val alternatives: List<String> = emptyList(),
    ) : AskBlock()

    @Serializable
    @SerialName("diag_request")
    data class DiagRequest(
        @SerialName("why_key") val whyKey: String,
        override val fallback: String,
        @SerialName("action_id") val actionId: String? = null,
        val scope: List<String> = emptyList(),
    ) : AskBlock()

    /** Diagnosis result with its checks, findings and action ids. */
    @Serializable
    @SerialName("diagnosis")
    data class Diagnosis(
        val state: AskNetdiagState,
        val layer: AskVerdictLayer,
        val confidence: AskConfidence,
        val possible: Boolean,
        val checks: List<DiagnosisCheck> = emptyList(),
        val findings: List<DiagnosisFinding> = emptyList(),
        @SerialName("action_ids")
        val actionIds: List<String> = emptyList(),
        override val fallback: String,
    ) : AskBlock()

    /**
     * Nested only, not an AskBlock subtype, so it is serialized without a "type" field.
     */
    @Serializable
    data class DiagnosisFinding(
        val code: String,
        val severity: AskFindingSeverity
    )

    /**
     * Likewise not an AskBlock subtype.
     */
    @Serializable
    data class DiagnosisCheck(
        val key: AskCheckKey,
        val result: AskCheckResult
    )

    /**
     * The SerialName is the "type" value in JSON, so renaming it breaks decoding of payloads that
     * use the old name.
     */
    @Serializable
    @SerialName("facts")
    data class Facts(val keys: List<String>, override val fallback: String) : AskBlock()

    @Serializable
    @SerialName("locations")
    data class Locations(
        val items: List<AskLocationItem>,
        val purpose: AskLocationsPurpose,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Notice with a severity [level] and markdown text [md].
     */
    @Serializable
    @SerialName("notice")
    data class Notice(
        val level: AskNoticeLevel,
        val md: String,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Outcome carrying a structured [result] and optional [params].
     */
    @Serializable
    @SerialName("outcome")
    data class Outcome(
        val result: AskOutcomeResult,
        val params: JsonElement = JsonNull,
        override val fallback: String,
    ) : AskBlock()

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

    @Serializable
    @SerialName("proposal")
    data class Proposal(
        @SerialName("action_id") val actionId: String,
        override val fallback: String,
    ) : AskBlock()

    @Serializable
    @SerialName("research")
    data class Research(
        @SerialName("action_id") val actionId: String,
        @SerialName("label_key") val labelKey: String,
        override val fallback: String,
    ) : AskBlock()

    @Serializable
    @SerialName("snippet")
    data class Snippet(
        @SerialName("snippet_id") val snippetId: String,
        val lang: String,
        val value: String,
        override val fallback: String,
    ) : AskBlock()

    @Serializable
    @SerialName("sources")
    data class Sources(
        val items: List<AskSourceItem>,
        override val fallback: String,
    ) : AskBlock()

    /**
     * paid_until, quota and blocked may be absent from the JSON; tier, entitled, renewing and
     * fallback have no defaults, so decoding fails without them.
     */
    @Serializable
    @SerialName("status")
    data class Status(
        val tier: String,
        val entitled: Boolean,
        val renewing: Boolean,
        @SerialName("paid_until") val paidUntil: Long? = null,
        val quota: List<AskQuotaWindow> = emptyList(),
        val blocked: String? = null,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Both md and fallback are required on the wire.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val md: String,
        override val fallback: String,
    ) : AskBlock()
}
