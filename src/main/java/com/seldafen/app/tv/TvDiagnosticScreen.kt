/*
 * Builds the TV report screen from the DiagnosticViewModel state. The data-use gate is checked
 * first: while it has an overlay, that overlay is the whole screen and no list is built. The list
 * then depends on whether the send state holds a code to show. With a code, it shows the result
 * and Done; without one, it shows the preview, the extra-detail toggle, send and any failure. The
 * detail-window block and the fixed disclosure and footer items show in both cases.
 */
package com.seldafen.app.tv

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.diag.DiagnosticViewModel
import com.seldafen.app.diag.ReportFailureCopy
import com.seldafen.app.diag.ReportSendState
import com.seldafen.app.diag.ReportSender
import com.seldafen.app.diag.sentDetailRes
import com.seldafen.tunnel.log.RingLog

/**
 * The TV "report a problem" screen: what a report holds, the 30-minute detail window, the
 * preview with its extra-detail toggle, and sending (behind the data-use gate); once a support
 * code exists, the code and [onDone].
 */
@Composable
fun TvDiagnosticScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // The view model gets the application context, and the viewModel factory runs only when no
    // instance exists for this owner, so recompositions reuse it.
    val viewModel = viewModel { DiagnosticViewModel(context.applicationContext) }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val dataUse = rememberDataUseGate()
    // Returning here skips the whole list until the gate's overlay clears; the send card below
    // relies on this through dataUse.request.
    dataUse.overlay?.let { overlay ->
        overlay()
        return
    }
    val send = state.sendState
    // The report's logStorage fact is compared with the PURGED mode's name in lower case,
    // "purged". A missing report or missing facts gives null, which never matches, so no notice
    // shows.
    val purged = state.report?.facts?.logStorage == RingLog.StorageMode.PURGED.name.lowercase()
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("tv.diag"),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 24.dp),
    ) {
        item(content = ComposableSingletonsTvDiagnosticScreenKt.diagnosticTitle)
        item(content = ComposableSingletonsTvDiagnosticScreenKt.disclosureText)
        item(content = ComposableSingletonsTvDiagnosticScreenKt.consentRoutingText)
        if (purged) item(content = ComposableSingletonsTvDiagnosticScreenKt.storagePurgedNoticeItem)
        item(content = ComposableSingletonsTvDiagnosticScreenKt.spacer24)
        // The detail window: recording with its countdown, or the card that starts it.
        item {
            Column {
                Text(stringResource(R.string.tv_diag_record_title), style = MaterialTheme.typography.titleMedium)
                // Any remaining seconds mean a window is recording, so the countdown replaces the
                // start card. At 0 the start card comes back. 1800 seconds shows as 30:00.
                if (state.detailWindowRemainingSeconds > 0) {
                    Text(stringResource(R.string.tv_diag_recording_label), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        stringResource(
                            R.string.tv_diag_recording_countdown,
                            DateUtils.formatElapsedTime(state.detailWindowRemainingSeconds),
                        ),
                        modifier = Modifier.testTag("tv.diag.countdown"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Starting the window goes to the view model; the countdown appears once its
                    // state reports seconds left.
                    TvFocusCard(
                        onClick = ArmDetailWindowAction(viewModel),
                        modifier = Modifier.padding(top = 8.dp).testTag("tv.diag.arm"),
                    ) {
                        Text(stringResource(R.string.tv_diag_start_label), modifier = Modifier.padding(16.dp))
                    }
                }
            }
        }
        item(content = ComposableSingletonsTvDiagnosticScreenKt.spacer24)
        // A shown code switches the list to the result view; until one exists, the preview and
        // send controls show instead.
        val code = send.shownCode
        if (code != null) {
            item {
                Column(Modifier.testTag("tv.diag.sent")) {
                    // Only Sent gets the sent headline and detail. Any other state with a code
                    // gets the pending headline and the detail that sentDetailRes picks for it.
                    val sent = send is ReportSendState.Sent
                    Text(stringResource(if (sent) R.string.tv_diag_sent_headline else R.string.report_pending_headline), style = MaterialTheme.typography.titleLarge)
                    Text(
                        stringResource(R.string.tv_diag_support_code, code),
                        style = MaterialTheme.typography.headlineSmall,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(stringResource(if (sent) R.string.tv_diag_sent_detail else sentDetailRes(send)), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            item(content = ComposableSingletonsTvDiagnosticScreenKt.codeNoteText)
            item {
                TvFocusCard(onClick = onDone, modifier = Modifier.padding(top = 16.dp).testTag("tv.diag.done")) {
                    Text(stringResource(R.string.tv_diag_done), modifier = Modifier.padding(16.dp))
                }
            }
        } else {
            item {
                Text(stringResource(R.string.tv_diag_preview_title), style = MaterialTheme.typography.titleMedium)
                // The first count is how many events the preview shows, the second how many exist
                // in total.
                Text(
                    stringResource(R.string.tv_diag_showing_recent_lines, state.displayedEventCount, state.totalEventCount),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item {
                // The preview JSON is shown as it is, in monospace across the full width.
                Text(
                    state.displayJson,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("tv.diag.preview"),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            item {
                TvFocusCard(
                    onClick = ToggleShowExtraDetailAction(viewModel),
                    modifier = Modifier.testTag("tv.diag.extraDetail"),
                ) {
                    // The label names the next action: "hide" while extra detail is shown, "show"
                    // otherwise.
                    Text(
                        stringResource(
                            if (state.showExtraDetail) R.string.tv_diag_hide_extra_detail else R.string.tv_diag_show_extra_detail,
                        ),
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            item(content = ComposableSingletonsTvDiagnosticScreenKt.codeNoteText)
            item {
                val onSend = SendDiagnosticAction(viewModel)
                TvFocusCard(
                    // Sending waits for data-use consent; nothing happens while a send can't start.
                    onClick = { if (state.canSend) dataUse.request(onSend) },
                    modifier = Modifier.padding(top = 12.dp).testTag("tv.diag.send"),
                ) {
                    // Sending shows the sending label, and a Failed state that allows retry shows
                    // retry. A non-retryable failure, or any other state, shows send.
                    Text(
                        stringResource(
                            when {
                                send is ReportSendState.Sending -> R.string.tv_diag_sending
                                send is ReportSendState.Failed && send.retryable -> R.string.tv_diag_retry
                                else -> R.string.tv_diag_send
                            },
                        ),
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // The failure reason goes first through ReportSender.failureCopy to a copy kind, then
            // through failureText to a TV string.
            if (send is ReportSendState.Failed) {
                item {
                    Text(
                        stringResource(failureText(ReportSender.failureCopy(send.reason))),
                        modifier = Modifier.padding(top = 8.dp).testTag("tv.diag.failure"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        // The footer closes the list in both the result view and the preview view.
        item(content = ComposableSingletonsTvDiagnosticScreenKt.footerText)
    }
}

/**
 * The when covers every ReportFailureCopy value with no else branch, so a new kind fails to
 * compile until it gets a string here.
 */
private fun failureText(copy: ReportFailureCopy): Int = when (copy) {
    ReportFailureCopy.UNREACHABLE -> R.string.tv_diag_fail_unreachable
    ReportFailureCopy.RATE_LIMITED -> R.string.tv_diag_fail_rate_limited
    ReportFailureCopy.SERVER -> R.string.tv_diag_fail_server
    ReportFailureCopy.TOO_LARGE -> R.string.tv_diag_fail_too_large
    ReportFailureCopy.SUSPENDED -> R.string.tv_diag_fail_suspended
    ReportFailureCopy.IDENTITY -> R.string.tv_diag_fail_identity
    ReportFailureCopy.REFUSED -> R.string.tv_diag_fail_refused
}
