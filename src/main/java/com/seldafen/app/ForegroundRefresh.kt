package com.seldafen.app

import com.seldafen.app.billing.BillingRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Foreground (`onStart`) refresh: re-polls billing ownership and the
 * entitlement verdict, only once data use has been accepted.
 */
internal class ForegroundRefresh(private val graph: AppGraph) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // No billing or entitlement polling happens until data use is accepted.
        if (!graph.dataUseAccepted.value) {
            return
        }
        // Tells refreshOnForeground whether a billing restore is in progress right now.
        val areEqual = graph.billingRepository.restoreState.value == BillingRepository.Restore.Restoring
        refreshOnForeground(areEqual, { graph.billingRepository.refreshOwnership() }, { force: Boolean -> graph.entitlementStore.refresh(force) })
    }
}
