package com.seldafen.app.diag

import com.seldafen.core.wire.ReasonCode

/**
 * Sealed, so a `when` over Minted and Refused is exhaustive.
 */
sealed interface MintOutcome {
    /** A ticket was minted. */
    data class Minted(val ticket: SupportTicket) : MintOutcome

    /** Minting was refused for [reason]. */
    data class Refused(val reason: ReasonCode) : MintOutcome
}
