/*
 * Holds one subscription record decoded by kotlinx.serialization, mapping snake_case wire keys to
 * properties and turning raw state and overlap strings into typed values on read.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when product_id, tier or access_ends_at is absent, because only those three
 * properties lack defaults.
 */
@Serializable
data class SubscriptionRow(
    val vendor: String = "",
    @SerialName("manage_url") val manageUrl: String? = null,
    @SerialName("product_id") val productId: String,
    val tier: String,
    @SerialName("state") val stateRaw: String = "",
    val renews: Boolean = false,
    @SerialName("access_ends_at") val accessEndsAt: Long,
    @SerialName("canceled_at") val canceledAt: Long? = null,
    @SerialName("revoked_at") val revokedAt: Long? = null,
    @SerialName("trial_end") val trialEnd: Long? = null,
    val owner: String = "",
    val access: String = "",
    @SerialName("bought_here") val boughtHere: Boolean = false,
    @SerialName("family_shared") val familyShared: Boolean = false,
    // Raw wire value; read through overlapAdvice
    @SerialName("overlap_advice") private val overlapAdviceRaw: String? = null,
    @SerialName("can_stop_renewal") val canStopRenewal: Boolean = false,
    val confirmed: Boolean = false,
) {
    /**
     * Recomputed from stateRaw on every read.
     */
    val state: SubscriptionState
        get() = SubscriptionState.fromWire(stateRaw)

    /**
     * Hands the possibly null raw value to fromWire.
     */
    val overlapAdvice: OverlapAdvice
        get() = OverlapAdvice.fromWire(overlapAdviceRaw)
}
