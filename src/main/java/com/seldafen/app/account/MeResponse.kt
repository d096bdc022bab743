package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * `/me` response: the account's tier, paid-until time and entitlement,
 * plus the optional ticket, subscription, account, notice, quota and
 * Carrier slices. Optional fields fall back to their defaults when the
 * server leaves them out.
 */
@Serializable
public data class MeResponse(
    @SerialName("checked_at") val checkedAt: Long,
    /** Public fingerprint of this device's identity key; empty when absent. */
    @SerialName("device_pk_hash") val devicePkHash: String = "",
    val tier: String,
    @SerialName("paid_until") val paidUntil: Long,
    val entitled: Boolean,
    val renewing: Boolean,
    @SerialName("max_hops") val maxHops: Int? = null,
    /** The Carrier ticket TTL; null when the server reports none. */
    @SerialName("ticket_ttl") val ticketTtl: Long? = null,
    /** Daily ticket budget. */
    @SerialName("tickets_per_day") val ticketsPerDay: Long? = null,
    /** Tickets the server says are currently held against the budget. */
    @SerialName("tickets_held") val ticketsHeld: Long? = null,
    /** When the next ticket becomes available; null when not reported. */
    @SerialName("next_ticket_at") val nextTicketAt: Long? = null,
    val subscriptions: List<SubscriptionRow> = emptyList(),
    val account: AccountLinkWire = AccountLinkWire(),
    @SerialName("paying_twice") val payingTwice: Boolean = false,
    val notices: List<NoticeWire> = emptyList(),
    /** Bandwidth-quota windows; empty when there is no quota. */
    val quota: List<QuotaWindowWire> = emptyList(),
    @SerialName("quota_resets_at") val quotaResetsAt: Long? = null,
    @SerialName("session_bytes") val sessionBytes: Long = 0,
    /** The server-side block verdict; null when not blocked. */
    val blocked: String? = null,
    /** The server-visible "desired" location; null when none is set. */
    @SerialName("desired_location") val desiredLocation: String? = null,
    /** When [desiredLocation] was last set; null when not reported. */
    @SerialName("desired_at") val desiredAt: Long? = null,
    /** The Carrier slice; null when the server sends none. */
    val carrier: CarrierWire? = null,
    /**
     * Raw "addons" slice of the me body. @Transient = never
     * (de)serialized; [parse] fills it after decoding.
     */
    @Transient val addonsRaw: String? = null,
) {
    /** Tickets left in today's budget, or null when either side is unknown. */
    val ticketsRemaining: Long?
        get() {
            // Either count missing makes the result null; zero is a real value, not "unknown".
            val per = ticketsPerDay ?: return null
            val held = ticketsHeld ?: return null
            // Clamped so an over-held budget reads as zero rather than negative: 5 per day with 2
            // held gives 3, with 7 held gives 0.
            return (per - held).coerceAtLeast(0)
        }

    public companion object {
        /**
         * Parse a `/me` body, applying the Carrier Lab overlay. The addons
         * slice is carried in [addonsRaw]. Returns null when the body has
         * no me object or fails to decode.
         */
        public fun parse(body: String): MeResponse? {
            // A body without a me object yields null before any decoding is tried.
            val registryJson = AppRegistry.meObject(body) ?: return null
            // Only IllegalArgumentException and its subclasses become null; any other exception
            // propagates to the caller.
            return try {
                // Decoding always leaves the @Transient addonsRaw null, so it is set last by copy,
                // on whatever withCarrierLab returns. It is read from the whole body, not the
                // extracted me object.
                AppRegistry.parser.decodeFromJsonElement(serializer(), registryJson)
                    .withCarrierLab()
                    .copy(addonsRaw = addonsOf(body))
            } catch (e: IllegalArgumentException) {
                // Malformed body. `kotlinx.serialization.SerializationException`
                // is a subclass of `IllegalArgumentException`, so this catch
                // covers both.
                null
            }
        }
    }
}
