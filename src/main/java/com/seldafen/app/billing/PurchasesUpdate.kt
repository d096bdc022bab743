package com.seldafen.app.billing

/** The outcome the billing layer reports back for one purchase attempt. */
sealed interface PurchasesUpdate {
    /** Play confirmed [purchases]. */
    data class Success(val purchases: List<PurchaseRecord>) : PurchasesUpdate

    /** Play did not complete; [failure] is the typed reason. */
    data class Failed(val failure: PurchaseFailure) : PurchasesUpdate
}
