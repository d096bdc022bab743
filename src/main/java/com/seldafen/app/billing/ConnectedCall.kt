package com.seldafen.app.billing

/**
 * Suspending call that opens the store connection through the repository's port.
 */
internal val BillingRepository.connectedCall: suspend () -> ConnectResult
    get() = { port.connect() }
