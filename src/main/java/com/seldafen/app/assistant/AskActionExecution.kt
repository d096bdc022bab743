package com.seldafen.app.assistant

/**
 * The result of executing one action. [effect] is non-null only when the host has to perform an
 * imperative step; [code] optionally explains the [outcome].
 */
data class AskActionExecution(
    val outcome: AskActionOutcome,
    val code: String? = null,
    val effect: AskActionEffect? = null,
)
