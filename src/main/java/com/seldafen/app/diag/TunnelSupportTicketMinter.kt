/*
 * Turns the tunnel's ticket result into the app's MintOutcome, and prefers a ticket the tunnel
 * already holds over minting a fresh one. Both paths yield a SupportTicketResult, which is then
 * either mapped field by field into a SupportTicket or passed on as a refusal with its reason.
 */
package com.seldafen.app.diag

import android.content.Context
import com.seldafen.tunnel.identity.SupportTicketResult
import com.seldafen.tunnel.identity.TunnelSupport

/**
 * Live [SupportTicketMinter]: uses the ticket the tunnel already holds
 * (`pendingTicket`) when there is one, and otherwise mints a new one
 * through [TunnelSupport.mintTicket].
 */
class TunnelSupportTicketMinter(private val context: Context) : SupportTicketMinter {

    override suspend fun mint(): MintOutcome {
        val pending = TunnelSupport.pendingTicket(context)
        // Wrapping a pending ticket as Minted lets both sources share the single mapping below.
        val outcome = if (pending != null) {
            SupportTicketResult.Minted(pending)
        } else {
            // This is reached only when no ticket is pending, and this path is the one that can
            // come back Refused.
            TunnelSupport.mintTicket(context)
        }
        // Every ticket field is copied across unchanged, and a refusal keeps the tunnel's reason
        // as given.
        return when (outcome) {
            is SupportTicketResult.Minted -> MintOutcome.Minted(
                SupportTicket(
                    code = outcome.ticket.code,
                    expiresAtEpochSeconds = outcome.ticket.expiresAtEpochSeconds,
                    uploadTag = outcome.ticket.uploadTag,
                    uploadUrl = outcome.ticket.uploadUrl,
                ),
            )
            is SupportTicketResult.Refused -> MintOutcome.Refused(outcome.reason)
        }
    }
}
