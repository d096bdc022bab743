/*
 * Wraps AccountPresenter.present as a suspend function value usable wherever a five-argument
 * combiner is expected.
 */
package com.seldafen.app.account

import com.seldafen.app.billing.BillingRepository
import com.seldafen.core.wire.ReasonCode

internal class BaseUiStateCombiner :
    suspend (Entitlement, ReasonCode, String, Long, BillingRepository.Restore) -> AccountUiState {
    /**
     * Passes all five arguments through unchanged, in the same order.
     */
    override suspend fun invoke(
        entitlement: Entitlement,
        code: ReasonCode,
        text: String,
        value: Long,
        restore: BillingRepository.Restore,
    ): AccountUiState = AccountPresenter.present(entitlement, code, text, value, restore)
}
