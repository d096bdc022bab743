package com.seldafen.app.paywall

import com.seldafen.core.wire.ReasonCode

/**
 * Which paywall surface a ReasonCode routes to.
 */
sealed interface PaywallRoute {
    /** Unknown ReasonCode variant. */
    data object Unknown : PaywallRoute

    /** No paywall surface applies. */
    data object None : PaywallRoute

    /** The offer surface, in the given variant. */
    data class Offer(
        val variant: OfferVariant,
        val nameLocation: Boolean = false,
    ) : PaywallRoute

    /**
     * Carries the ReasonCode that produced this route.
     */
    data class Payment(val code: ReasonCode) : PaywallRoute

    /**
     * Also keeps its ReasonCode, but as a separate type so callers can tell it from Payment.
     */
    data class Unconfirmed(val code: ReasonCode) : PaywallRoute

    /**
     * Carries no data, and is a separate route from None.
     */
    data object Inline : PaywallRoute
}
