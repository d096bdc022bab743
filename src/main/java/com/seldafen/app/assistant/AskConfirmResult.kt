package com.seldafen.app.assistant

/**
 * Result of one `confirm_send` dispatch.
 *
 * - [Done]: a terminal outcome, with an optional rejection [Done.code], an
 *   optional [Done.block] and whether the entitlement should be refreshed.
 * - [Unreachable]: a terminal failure with its [Unreachable.reason].
 */
sealed interface AskConfirmResult {
    /**
     * No check ties code or block to the outcome; either may be null independently.
     */
    data class Done(
        val outcome: AskConfirmOutcome,
        val code: String?,
        val block: AskBlock?,
        val refreshEntitlement: Boolean,
    ) : AskConfirmResult
    /**
     * Carries no code, block or refresh flag, only the reason.
     */
    data class Unreachable(val reason: AskUnreachableReason) : AskConfirmResult
}
