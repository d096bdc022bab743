package com.seldafen.app.billing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Handles purchase updates from the port: failures are forwarded as-is;
 * successful purchases (after flagging pending ones as awaiting approval)
 * are settled under the sweep lock, merged into the held map and published.
 */
internal class PurchasesCollector(private val repository: BillingRepository) :
    FlowCollector<PurchasesUpdate> {
    override suspend fun emit(value: PurchasesUpdate) {
        when (value) {
            is PurchasesUpdate.Failed -> {
                // Failures carry no purchases, so returning here leaves the held map and published
                // state untouched.
                repository._purchaseFailures.emit(value.failure)
                return
            }
            is PurchasesUpdate.Success -> if (value.purchases.any { it.state == PurchaseState.PENDING }) {
                // Pending purchases are flagged here but are still settled and merged below.
                repository._purchaseFailures.emit(PurchaseFailure.AwaitingApproval)
            }
        }
        // The held map is read and replaced under the sweep lock, so a concurrent sweep cannot
        // overwrite this merge. Records are keyed by token, so a repeated token replaces its
        // earlier entry.
        repository.sweep.withLock {
            repository.held = repository.held + value.purchases.associate {
                it.purchaseToken to repository.settle(it)
            }
            repository.publish()
        }
    }
}
