package com.seldafen.app.paywall

/** Paywall offer variants, each with its word. */
enum class OfferVariant(val word: String) {
    /**
     * Words are lowercase constant names; renaming a constant leaves its word unchanged.
     */
    CAP("cap"),
    SESSION("session"),
    TICKETS("tickets"),
    TIER("tier"),
    TIER_LOCKED("tier_locked"),
    REVERSED("reversed"),
    BACKUP("backup");
}
