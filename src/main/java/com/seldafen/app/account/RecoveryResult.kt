package com.seldafen.app.account

import com.seldafen.app.registry.NumberStep

/**
 * What one recovery produced, collapsed from the flags of a [NumberStep]
 * into a single outcome a caller reacts to.
 */
enum class RecoveryResult {

    /** Nothing to change. */
    NOTHING,

    /** The number was promoted; takes precedence over every other flag. */
    PROMOTED,

    /** The pending number is cleared. */
    PENDING_CLEARED,

    /** The pending number is cleared and the step is also stale. */
    PENDING_CLEARED_STALE,

    /** The step is stale without clearing anything. */
    STALE,
    ;

    companion object {

        internal fun of(step: NumberStep) =
            when {
                // Checked first, so a promoting step ignores its other flags.
                step.promote -> PROMOTED
                // Must come before the plain clearPending branch, or a step that is both clearing
                // and stale would map to PENDING_CLEARED.
                step.clearPending && step.stale -> PENDING_CLEARED_STALE
                step.clearPending -> PENDING_CLEARED
                step.stale -> STALE
                else -> NOTHING
            }
    }
}
