package com.seldafen.app.assistant

/**
 * Confirm telemetry content: the [outcome] name and the optional rejection [code].
 */
data class AskConfirmReport(val outcome: String, val code: String?)
