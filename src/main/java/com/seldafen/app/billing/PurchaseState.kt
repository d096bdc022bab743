package com.seldafen.app.billing

/** A Play purchase's lifecycle state. */
enum class PurchaseState {
    PURCHASED,
    PENDING,
    /**
     * UNSPECIFIED is a separate state, neither purchased nor pending.
     */
    UNSPECIFIED,
}
