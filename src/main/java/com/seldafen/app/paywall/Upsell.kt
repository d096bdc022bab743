package com.seldafen.app.paywall

import com.seldafen.app.account.Entitlement
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier

/**
 * Builders for [Upsell]s. The builders consult the Play gate before a buy affordance
 * is offered.
 *
 * Refusal codes are not lifted blindly to upgrade routes: which row a refusal opens is
 * decided once, in [PaywallRouting]. [forCode] only turns that row into an [Upsell].
 */
class Upsell private constructor(
    val reason: Reason,
    /** What the paywall opened for, if it was opened for a failure; null otherwise. */
    val carry: PaywallCarry? = null,
) {
    /** Why the paywall is shown. */
    sealed interface Reason {
        /** The user tapped an upgrade affordance; there is no failure to carry. */
        data object UserAsked : Reason

        /** The account's connection cap is spent. */
        data object CapReached : Reason

        /**
         * Round-trips through the "session" route argument.
         */
        data object SessionSpent : Reason

        data object TicketsSpent : Reason

        data object BackupRouteSpent : Reason

        /** A location the entitlement's tier does not reach, named by [locationName].
         *
         *  [freeSmart] is set only for Free accounts, when the caller of [tierLocked] asks for it. */
        data class TierLocked(
            val locationName: String,
            val freeSmart: Boolean = false,
        ) : Reason

        /** A tier refusal. [locationName], when there is one, names the location. */
        data class TierRequired(val locationName: String?) : Reason

        /** A payment was reversed. */
        data object PaymentReversed : Reason

        /** Payment is paused. */
        data object PaymentPaused : Reason

        /** The purchased plan has not been confirmed yet, so nothing more is sold. */
        data object PlanUnconfirmed : Reason

        /** Play already has an active subscription: this is a restore prompt, not a sales
         *  pitch. */
        data object Restoring : Reason
    }

    companion object {
        /**
         * Goes through offerGate, so this returns null when the entitlement offers no upgrade or
         * Play ownership is unknown (null).
         */
        fun userAsked(entitlement: Entitlement, playOwnsSubscription: Boolean?): Upsell? =
            gated(entitlement, playOwnsSubscription, Reason.UserAsked)

        /** A tier-locked location. [locationName] and [locationMinTier] are supplied by the
         *  caller; the carry records the location's tier and is marked eligible for a
         *  hand-off back to this location. */
        fun tierLocked(
            entitlement: Entitlement,
            playOwnsSubscription: Boolean?,
            locationName: String,
            locationMinTier: Tier,
            freeSmart: Boolean = false,
        ): Upsell? =
            // Gated like every other builder.
            upsellFor(
                route = PaywallRouting.lockedRow(entitlement, locationMinTier),
                playOwnsSubscription = playOwnsSubscription,
                // The name is an argument, not state on the route.
                locationName = locationName,
                // A locked row is a tier refusal, so the carry is fully known before the
                // sheet opens.
                carry = PaywallCarry(
                    ReasonCode.CP_TIER_REQUIRED,
                    null,
                    locationMinTier,
                    true,
                ),
            )?.let { upsell ->
                val reason = upsell.reason
                // The flag is applied only after the gate, and only when the gate kept the
                // tier-locked reason for a Free account. A Restoring result comes back unchanged.
                if (freeSmart && entitlement.tierOrNull == Tier.FREE &&
                    reason is Reason.TierLocked
                ) {
                    // copy keeps locationName, and the carry built above is passed on.
                    Upsell(reason.copy(freeSmart = true), upsell.carry)
                } else {
                    upsell
                }
            }

        /** The account's connection cap is spent. */
        fun capReached(entitlement: Entitlement, playOwnsSubscription: Boolean?): Upsell? =
            gated(entitlement, playOwnsSubscription, Reason.CapReached)

        /**
         * The entry for a refusal with a code in hand. A refusal whose route has nothing to
         * show returns `null`.
         */
        fun forCode(
            entitlement: Entitlement,
            playOwnsSubscription: Boolean?,
            code: ReasonCode,
            locationName: String? = null,
            lastIssueFailure: ReasonCode? = null,
            locationMinTier: Tier? = null,
        ): Upsell? =
            // The routing table decides the sheet's row; this decides what the row becomes.
            upsellFor(
                route = PaywallRouting.refusal(
                    entitlement = entitlement,
                    code = code,
                    lastIssueFailure = lastIssueFailure,
                    minTier = locationMinTier,
                ),
                playOwnsSubscription = playOwnsSubscription,
                locationName = locationName,
                carry = PaywallCarry(
                    code,
                    lastIssueFailure,
                    locationMinTier,
                    // A refusal arriving here carries no location to hand back to.
                    false,
                ),
            )

        /**
         * The reason a refusal code routes to, without the Play gate, for callers that hold
         * only the code.
         */
        fun reasonForCode(
            entitlement: Entitlement,
            code: ReasonCode,
            locationName: String? = null,
            lastIssueFailure: ReasonCode? = null,
            locationMinTier: Tier? = null,
        ): Reason? =
            PaywallRouting.reason(
                PaywallRouting.refusal(
                    entitlement = entitlement,
                    code = code,
                    lastIssueFailure = lastIssueFailure,
                    minTier = locationMinTier,
                ),
                locationName,
            )

        /**
         * Turns a paywall route into an [Upsell]. Offer rows go through the Play gate;
         * payment and unconfirmed rows carry what they opened for; the rest give nothing.
         */
        private fun upsellFor(
            route: PaywallRoute,
            playOwnsSubscription: Boolean?,
            locationName: String?,
            carry: PaywallCarry,
        ): Upsell? =
            when (route) {
                // The sellable rows go through the Play gate.
                is PaywallRoute.Offer ->
                    PaywallRouting.reason(route, locationName)?.let {
                        // sellOrRestore builds its Upsell without the carry, so an Offer row
                        // raises with carry null, and UpsellCenter.carryForPaywall becomes null.
                        sellOrRestore(playOwnsSubscription, it)
                    }

                is PaywallRoute.Payment -> Upsell(Reason.PaymentPaused, carry = carry)

                is PaywallRoute.Unconfirmed -> Upsell(Reason.PlanUnconfirmed, carry = carry)

                // These routes raise no upsell.
                PaywallRoute.Inline, PaywallRoute.Unknown, PaywallRoute.None -> null
            }

        /**
         * There is no entitlement check here, because the route already decided the row. Only Play
         * ownership is consulted, and null (unknown) yields no upsell at all.
         */
        private fun sellOrRestore(playOwnsSubscription: Boolean?, reason: Reason): Upsell? =
            when (playOwnsSubscription) {
                // Restoring replaces the routed reason, so any location name on that reason is
                // dropped.
                true -> Upsell(Reason.Restoring)        // restore, do not re-sell
                false -> Upsell(reason)
                null -> null                            // unknown, neither branch
            }

        /**
         * The Boolean form of offerGate only yields OFFER, RESTORING or NONE. The OWNED_ELSEWHERE
         * and REFUSED branches are here because the when must be exhaustive.
         */
        private fun gated(
            entitlement: Entitlement,
            playOwnsSubscription: Boolean?,
            reason: Reason,
        ): Upsell? = when (offerGate(entitlement, playOwnsSubscription)) {
            OfferGate.OFFER -> Upsell(reason)
            OfferGate.RESTORING -> Upsell(Reason.Restoring)
            OfferGate.OWNED_ELSEWHERE -> null
            OfferGate.REFUSED -> null
            OfferGate.NONE -> null
        }
    }
}
