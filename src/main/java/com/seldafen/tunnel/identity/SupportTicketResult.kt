package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode

/** The outcome of a support ticket request. */
sealed interface SupportTicketResult {
    /** A grant was minted; [ticket] holds it. */
    data class Minted(val ticket: SupportTicketGrant) : SupportTicketResult

    /** The request was refused for [reason]. */
    data class Refused(val reason: ReasonCode) : SupportTicketResult
}
