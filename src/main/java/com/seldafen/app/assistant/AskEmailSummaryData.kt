/*
 * Carries the validated summary that AskEmailSummary.decode returns and body renders.
 */
package com.seldafen.app.assistant

/**
 * Values keep KEYS order; decode never returns both lists empty.
 */
data class AskEmailSummaryData(
    val values: List<Pair<String, String>>,
    val actions: List<AskSummaryAction>
)
