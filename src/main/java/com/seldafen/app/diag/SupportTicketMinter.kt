package com.seldafen.app.diag

/**
 * Mints a support ticket. The live implementation is [TunnelSupportTicketMinter].
 */
interface SupportTicketMinter {
    /**
     * A refusal from the tunnel comes back as MintOutcome.Refused.
     */
    suspend fun mint(): MintOutcome
}
