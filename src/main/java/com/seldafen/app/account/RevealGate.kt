package com.seldafen.app.account

/**
 * Decides how a request to reveal a credential should be handled.
 */
enum class RevealGate {
    /** The reveal has to go through an authentication prompt first. */
    REQUIRE_PROMPT,

    /** Reveal without authentication and show an explicit warning instead. */
    REVEAL_UNGATED_WITH_WARNING,
}
