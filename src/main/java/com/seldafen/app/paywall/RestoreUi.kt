/*
 * Three restore states: idle, restoring, or an outcome with a headline, a primary action and an
 * optional secondary action.
 */
package com.seldafen.app.paywall

/** The paywall's restore UI state. */
sealed interface RestoreUi {
    data object Idle : RestoreUi
    data object Restoring : RestoreUi
    data class Outcome(
        val headline: String,
        val primary: RestoreAction,
        val secondary: RestoreAction? = null,
    ) : RestoreUi
}
