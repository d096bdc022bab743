package com.seldafen.app.mesh

/** The share attempt's user-facing result. */
internal sealed interface ShareOutcome {
    /**
     * The only success case, carrying the invite that was sent.
     */
    data class Sent(val invite: Invite) : ShareOutcome

    data object TierRefused : ShareOutcome

    data object LimitReached : ShareOutcome

    data object SeniorityRefused : ShareOutcome

    /** Any other failure, with its [code]. */
    data class Failed(val code: String) : ShareOutcome
}
