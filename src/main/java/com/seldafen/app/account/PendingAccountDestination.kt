package com.seldafen.app.account

/** One-shot handoff of an account destination. */
class PendingAccountDestination {
    private var pending: AccountDestination? = null

    /**
     * Overwrites any destination not yet taken; only the latest request survives.
     */
    fun request(to: AccountDestination) {
        pending = to
    }

    /** Returns the pending destination, if any, and clears it. */
    fun take(): AccountDestination? = pending.also { pending = null }
}
