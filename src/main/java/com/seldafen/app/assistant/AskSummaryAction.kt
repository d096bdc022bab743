package com.seldafen.app.assistant

/** A summary entry: an action kind and its outcome. */
data class AskSummaryAction(val kind: String, val outcome: String)
