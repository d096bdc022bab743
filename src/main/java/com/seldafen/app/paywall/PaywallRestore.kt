package com.seldafen.app.paywall

import com.seldafen.app.R
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.ReasonCode

/**
 * Restore sequencing and outcome mapping for the paywall's handoff into the plans
 * section. Pure mapping over refreshed snapshots.
 */
object PaywallRestore {
    /**
     * Entitlement is captured before either refresh, because the refresh replaces the slot. The
     * restore state is read only after both refreshes complete.
     */
    suspend fun perform(
        billingRepository: BillingRepository,
        entitlementStore: EntitlementStore,
    ): RestoreUi.Outcome {
        val wasEntitled = entitlementStore.entitlement.value.snapshot?.entitled == true
        val owns = billingRepository.refreshOwnership(explicitRestore = true)
        val entitlement = entitlementStore.refresh(force = true)
        return outcomeFor(
            owns = owns,
            entitlement = entitlement,
            restore = billingRepository.restoreState.value,
            wasEntitled = wasEntitled,
        )
    }

    /**
     * @param owns the interactive ownership read (`null` = billing unreachable).
     * @param entitlement the slot right after the refresh attempt.
     * @param restore the client restore state.
     * @param wasEntitled the slot BEFORE the attempt — an already-entitled account
     *   lands as [RestoreAction.DONE] with the "already active" copy.
     */
    fun outcomeFor(
        owns: Boolean?,
        entitlement: Entitlement,
        restore: BillingRepository.Restore,
        wasEntitled: Boolean = false,
    ): RestoreUi.Outcome {
        // Unreachable billing wins over everything, even a slot that is now entitled.
        if (owns == null) {
            return RestoreUi.Outcome(L10n.str(R.string.paywall_restore_unreachable), RestoreAction.TRY_AGAIN)
        }
        // This must come before the plain entitled check, or an already-active account would get
        // the "now active" copy.
        if (entitlement.snapshot?.entitled == true && wasEntitled) {
            return RestoreUi.Outcome(L10n.str(R.string.paywall_restore_already_active), RestoreAction.DONE)
        }
        if (entitlement.snapshot?.entitled == true) {
            return RestoreUi.Outcome(L10n.str(R.string.paywall_restore_now_active), RestoreAction.DONE)
        }
        // Reached only when billing answered and the account is still not entitled after the
        // refresh.
        return when (restore) {
            BillingRepository.Restore.OwnedElsewhere ->
                RestoreUi.Outcome(
                    ReasonCopy.of(ReasonCode.CP_SUBSCRIPTION_OWNED).headline,
                    RestoreAction.CONTACT_SUPPORT,
                )

            is BillingRepository.Restore.Refused ->
                RestoreUi.Outcome(
                    L10n.str(R.string.paywall_restore_refused),
                    RestoreAction.CONTACT_SUPPORT,
                )

            // A pending restore offers signing in first, then retrying.
            BillingRepository.Restore.Restoring ->
                RestoreUi.Outcome(
                    L10n.str(R.string.paywall_restore_pending),
                    RestoreAction.SIGN_IN,
                    RestoreAction.TRY_AGAIN,
                )

            BillingRepository.Restore.None ->
                RestoreUi.Outcome(L10n.str(R.string.paywall_restore_none), RestoreAction.DONE)
        }
    }
}
