@file:JvmName("UpsellKt")

package com.seldafen.app.paywall

import com.seldafen.app.account.Entitlement
import com.seldafen.app.billing.BillingRepository

/** What the Play picker does for an entitlement-driven upgrade entry point. */
fun offerGate(entitlement: Entitlement, playOwnsSubscription: Boolean?): OfferGate =
    when {
        // Already there: a purchase prompt does not apply.
        !entitlement.offersUpgrade() -> OfferGate.NONE
        // Play says it already has an active subscription for us: restore instead.
        playOwnsSubscription == true -> OfferGate.RESTORING
        // Play says it does not: a purchase would genuinely be ours.
        playOwnsSubscription == false -> OfferGate.OFFER
        // Unknown: offer nothing.
        else -> OfferGate.NONE
    }

/**
 * The same gate, read from the store's restore state instead of a bare flag, so an owned
 * elsewhere or refused restore is told apart from an unknown one.
 */
fun offerGate(
    entitlement: Entitlement,
    restoreState: BillingRepository.Restore,
): OfferGate = when {
    // The entitlement is checked first, so an account with nothing to upgrade gets NONE whatever
    // the restore state.
    !entitlement.offersUpgrade() -> OfferGate.NONE
    else -> when (restoreState) {
        // The when is exhaustive over Restore, so adding a Restore variant breaks this until it is
        // mapped.
        BillingRepository.Restore.OwnedElsewhere -> OfferGate.OWNED_ELSEWHERE
        is BillingRepository.Restore.Refused -> OfferGate.REFUSED
        BillingRepository.Restore.Restoring -> OfferGate.RESTORING
        BillingRepository.Restore.None -> OfferGate.OFFER
    }
}

/**
 * The route argument handed to the paywall for this reason. Null for the reasons that carry
 * none ([Upsell.Reason.UserAsked], [Upsell.Reason.Restoring]).
 */
fun Upsell.Reason.paywallRouteArg(): String? = when (this) {
    // TierRequired and TierLocked both map to "tier". Reading the argument back always gives
    // TierRequired, so the freeSmart flag does not survive.
    Upsell.Reason.CapReached -> "cap"
    Upsell.Reason.SessionSpent -> "session"
    Upsell.Reason.TicketsSpent -> "tickets"
    is Upsell.Reason.TierRequired -> "tier"
    is Upsell.Reason.TierLocked -> "tier"
    Upsell.Reason.PaymentReversed -> "reversed"
    Upsell.Reason.BackupRouteSpent -> "backup"
    Upsell.Reason.PaymentPaused -> "payment"
    Upsell.Reason.PlanUnconfirmed -> "unconfirmed"
    // Both map to null. Because paywallReasonForRouteArg turns null into UserAsked, Restoring does
    // not survive a round trip.
    Upsell.Reason.Restoring, Upsell.Reason.UserAsked -> null
}

/**
 * The inverse of [paywallRouteArg]. A missing or unknown argument falls back to
 * [Upsell.Reason.UserAsked]; "tier" becomes [Upsell.Reason.TierRequired] with [locationName].
 */
fun paywallReasonForRouteArg(arg: String?, locationName: String?): Upsell.Reason =
    when (arg) {
        "cap" -> Upsell.Reason.CapReached
        "session" -> Upsell.Reason.SessionSpent
        "tickets" -> Upsell.Reason.TicketsSpent
        "tier" -> Upsell.Reason.TierRequired(locationName)
        "reversed" -> Upsell.Reason.PaymentReversed
        "backup" -> Upsell.Reason.BackupRouteSpent
        "payment" -> Upsell.Reason.PaymentPaused
        "unconfirmed" -> Upsell.Reason.PlanUnconfirmed
        else -> Upsell.Reason.UserAsked
    }
