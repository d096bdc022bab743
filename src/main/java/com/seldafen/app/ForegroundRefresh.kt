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

/**
 * Re-polls store ownership, then the entitlement. While a purchase is held but not yet settled
 * ([restoring]), the entitlement read is forced past its cache, since the settle may have changed it.
 */
internal suspend fun refreshOnForeground(
    restoring: Boolean,
    refreshOwnership: suspend () -> Unit,
    refreshEntitlement: suspend (force: Boolean) -> Unit,
) {
    refreshOwnership()
    refreshEntitlement(restoring)
}
