package com.seldafen.app.assistant

/**
 * One SKU as the block renders it, copy pre-resolved. [perMonth], [savings] and [trial] are
 * optional and `null` when absent.
 */
data class PlanOfferRow(
    val productId: String,
    val period: CopyRef,
    val billed: CopyRef,
    val perMonth: CopyRef?,
    val savings: CopyRef?,
    val trial: CopyRef?,
)
