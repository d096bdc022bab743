package com.seldafen.app.registry

/**
 * One step of the status loop.
 */
data class StatusStep(
    val status: String,
    val afterSecs: Long?,
    val onPrompt: Boolean,
    val stop: Boolean,
)
