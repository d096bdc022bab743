package com.seldafen.app.assistant

import com.seldafen.core.wire.Tier

/**
 * The value side of a consented fact: tokens and plan localize at render; free-text debug meta never does.
 */
sealed interface AskFactValue {
    /** A bounded token (`connected`, `always`, …) — localized under `ask.facts.value.<token>`. */
    data class Token(val token: String) : AskFactValue
    /** A plan registry name — localized as an `ask.status.tier.<wireValue>` chip. */
    data class Plan(val tier: Tier) : AskFactValue
    /** Free-text meta (OS, app version) — never localized. */
    data class Text(val text: String) : AskFactValue
    /** The client couldn't provide the value (renders `—` when no copy exists). */
    data object Unavailable : AskFactValue
}
