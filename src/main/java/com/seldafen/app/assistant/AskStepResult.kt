/*
 * Holds one step's state, plus either a send or an outcome.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.json.JsonElement

data class AskStepResult(
    val state: JsonElement?,
    val send: AskSend?,
    val outcome: AskOutcome?,
)
