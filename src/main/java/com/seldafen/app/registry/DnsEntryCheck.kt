package com.seldafen.app.registry

import com.seldafen.core.wire.ReasonCode

/**
 * Outcome of the DNS entry check: the accepted address, or the reason
 * code of a refusal.
 */
sealed interface DnsEntryCheck {
    /**
     * Exactly one outcome: an accepted address or a refusal code.
     */
    data class Accepted(val address: String) : DnsEntryCheck
    /**
     * A refusal carries only its reason code, never an address.
     */
    data class Refused(val code: ReasonCode) : DnsEntryCheck
}
