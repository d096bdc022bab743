package com.seldafen.app.account

import com.seldafen.app.diag.MintOutcome
import com.seldafen.app.diag.SupportTicketMinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the account page's "get a support code" affordance: each call mints
 * a new support code and publishes the result as [state].
 */
public class SupportCodeController(private val minter: SupportTicketMinter, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow<SupportCodeState>(SupportCodeState.Idle)
    public val state: StateFlow<SupportCodeState> = _state

    public fun get() {
        // Captured before Loading overwrites it, so a refused mint can fall back to the code
        // already shown.
        val before = _state.value
        if (before is SupportCodeState.Loading) return   // don't stack mints
        // Set before launching, so a later call made before the mint finishes returns at the check
        // above.
        _state.value = SupportCodeState.Loading
        scope.launch {
            _state.value = when (val outcome = minter.mint()) {
                is MintOutcome.Minted -> SupportCodeState.Ready(
                    code = outcome.ticket.code,
                    expiresAtEpochSeconds = outcome.ticket.expiresAtEpochSeconds,
                )
                // A refused refresh must not wipe a code already on screen.
                is MintOutcome.Refused ->
                    if (before is SupportCodeState.Ready) before else SupportCodeState.Failed
            }
        }
    }
}
