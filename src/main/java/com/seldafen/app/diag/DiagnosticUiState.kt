package com.seldafen.app.diag

/**
 * With the defaults, report is null, so canSend is false.
 */
data class DiagnosticUiState(
    val report: ReportDraft? = null,
    /** The JSON shown to the user. */
    val displayJson: String = "",
    val displayedEventCount: Int = 0,
    val totalEventCount: Int = 0,
    val showExtraDetail: Boolean = false,
    val note: String = "",
    val sendState: ReportSendState = ReportSendState.Idle,
    /** Seconds left in the armed extra-detail window (0 when not armed/expired). */
    val detailWindowRemainingSeconds: Long = 0,
) {
    /**
     * Sending needs a report, plus an idle state or a retryable failure. Every other state blocks
     * it.
     */
    val canSend: Boolean
        get() = report != null && (
            sendState is ReportSendState.Idle ||
                (sendState is ReportSendState.Failed && sendState.retryable)
            )
}
