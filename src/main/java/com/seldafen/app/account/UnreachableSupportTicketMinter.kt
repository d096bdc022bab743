/*
 * Support ticket minter that never mints: every call returns a Refused outcome carrying
 * ReasonCode.CP_UNREACHABLE.
 */
package com.seldafen.app.account

import com.seldafen.app.diag.MintOutcome
import com.seldafen.app.diag.SupportTicketMinter
import com.seldafen.core.wire.ReasonCode

internal object UnreachableSupportTicketMinter : SupportTicketMinter {
    override suspend fun mint(): MintOutcome = MintOutcome.Refused(ReasonCode.CP_UNREACHABLE)
}
