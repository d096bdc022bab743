/*
 * Builds the diagnostic report screen, where the user writes a note, previews the report, sends it
 * and then sees the support code that comes back. DiagnosticReportScreen collects the view model's
 * state and passes it, with the view model's handlers, into the stateless DiagnosticReportContent,
 * which renders every row from that state. Sending does not call the view model directly: the call
 * goes to the data-use gate, and while the gate has an overlay pending, that overlay replaces the
 * whole screen. Once the send state carries a shown code, the preview and send controls give way
 * to the sent block. The small helpers at the end map send states and reason codes to string
 * resources.
 */
package com.seldafen.app.diag

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.delay

/** Screen root: shows the data-use gate overlay while one is pending,
 *  otherwise the report content. It builds its own [DiagnosticViewModel]
 *  and routes sends through [rememberDataUseGate]. */
@Composable
fun DiagnosticReportScreen() {
    val context = LocalContext.current
    val viewModel: DiagnosticViewModel =
        viewModel(
            factory = viewModelFactory {
                // The factory uses the application context because a ViewModel can outlive the
                // Activity that created it. The initializer only runs when the store has no
                // DiagnosticViewModel yet, so later recompositions reuse the existing instance.
                initializer { DiagnosticViewModel(context.applicationContext) }
            },
        )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val dataUse = rememberDataUseGate()
    // The early return means no report content is composed while the gate shows its overlay. The
    // content composes again once the overlay becomes null.
    dataUse.overlay?.let { overlay ->
        overlay()
        return
    }
    DiagnosticReportContent(
        state = uiState,
        onNoteChanged = viewModel::onNoteChanged,
        onArmDetailWindow = viewModel::onArmDetailWindow,
        onToggleShowExtraDetail = viewModel::onToggleShowExtraDetail,
        onSend = { dataUse.request(viewModel::onSend) },
    )
}

/** Stateless screen body — every row rendered from [state]. */
@Composable
fun DiagnosticReportContent(
    state: DiagnosticUiState,
    onNoteChanged: (String) -> Unit,
    onArmDetailWindow: () -> Unit,
    onToggleShowExtraDetail: () -> Unit,
    onSend: () -> Unit,
) {
    val sendState = state.sendState
    // Input stays editable unless a send is in flight or a code is already shown. For example,
    // Failed with no code gives true, while Sending gives false. shownCode is read on the base
    // ReportSendState, so every state can expose a code.
    val compose = sendState !is ReportSendState.Sending && sendState.shownCode == null
    // The whole screen scrolls as one column, so long disclosure text and the preview both stay
    // reachable on small displays.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("diag.screen")
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading semantics let screen readers jump to the title when navigating by headings.
        Text(
            text = stringResource(R.string.report_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.report_disclosure),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(R.string.report_consent_routing),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The note field stays on screen after a code is shown, but it is disabled. The detail
        // window row below is not gated by compose at all.
        NoteField(state.note, onNoteChanged, enabled = compose)
        DetailWindowSection(state, onArmDetailWindow)
        when {
            // Any state with a code, Sent or not, replaces the preview, code note, send button and
            // footer with SentBlock.
            sendState.shownCode != null ->
                SentBlock(sendState)
            else -> {
                ReportPreviewSection(state, onToggleShowExtraDetail, enabled = compose)
                Text(
                    text = stringResource(R.string.report_code_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Whether the button is enabled comes only from state.canSend. The send state only
                // drives the button's label, spinner and failure text.
                SendSection(state = sendState, canSend = state.canSend, onSend = onSend)
                Text(
                    text = stringResource(R.string.report_footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun NoteField(
    note: String,
    onNoteChanged: (String) -> Unit,
    enabled: Boolean,
) {
    OutlinedTextField(
        value = note,
        onValueChange = onNoteChanged,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .testTag("diag.note"),
        enabled = enabled,
        label = { Text(stringResource(R.string.report_note_label)) },
        supportingText = { Text(stringResource(R.string.report_note_hint)) },
    )
}

@Composable
private fun SendSection(
    state: ReportSendState,
    canSend: Boolean,
    onSend: () -> Unit,
) {
    Button(
        onClick = onSend,
        modifier =
            Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp)
                .testTag("diag.submit"),
        enabled = canSend,
    ) {
        // The spinner takes LocalContentColor, so it matches the button's label color in both
        // enabled and disabled styling.
        if (state is ReportSendState.Sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current,
            )
            Spacer(Modifier.size(8.dp))
        }
        Text(
            when {
                state is ReportSendState.Sending -> stringResource(R.string.report_sending)
                // Only a retryable failure gets the retry label. A non-retryable failure falls
                // through to the plain send label.
                state is ReportSendState.Failed && state.retryable -> stringResource(R.string.report_retry)
                else -> stringResource(R.string.report_send)
            },
        )
    }
    // The failure message shows for every Failed state, whether or not it is retryable.
    if (state is ReportSendState.Failed) {
        Text(
            text = stringResource(failureCopyRes(state.reason)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("diag.failure"),
        )
    }
}

/**
 * The result is chosen in this order. MintedNotUploaded with retrying set gives the retrying
 * detail. MintedNotUploaded without it gives the final detail. Every other state, Sent included,
 * gives the sent detail.
 */
internal fun sentDetailRes(state: ReportSendState): Int =
    when {
        state is ReportSendState.MintedNotUploaded && state.retrying -> R.string.report_pending_detail_retrying
        state is ReportSendState.MintedNotUploaded -> R.string.report_pending_detail_final
        else -> R.string.report_sent_detail
    }

/** Post-send block: shows the minted support code with a copy button.
 *
 *  Accessibility: the code's content description drops the hyphens and
 *  separates the remaining characters with spaces, so a screen reader
 *  reads it character by character. */
@Composable
private fun SentBlock(state: ReportSendState) {
    // This guard mirrors the caller's check, so the block renders nothing if it is ever called
    // without a code.
    val code = state.shownCode ?: return
    val clipboard = LocalClipboardManager.current
    // copied lives only as long as this block stays composed, so it resets to false whenever the
    // block leaves and re-enters composition.
    var copied by remember { mutableStateOf(false) }
    // Revert the button copy after a short show — "Copied" should
    // confirm the action, not linger.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text =
                stringResource(
                    if (state is ReportSendState.Sent) {
                        R.string.report_sent_headline
                    } else {
                        R.string.report_pending_headline
                    },
                ),
            style = MaterialTheme.typography.titleMedium,
        )
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = code,
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = FontFamily.Monospace,
                    modifier =
                        Modifier
                            .testTag("diag.supportCode")
                            .clearAndSetSemantics {
                                // clearAndSetSemantics drops the child semantics, so only this
                                // description is read. For example, "AB12-CD34" becomes "A B 1 2 C
                                // D 3 4".
                                contentDescription =
                                    code.filter { it != '-' }.toCharArray().joinToString(" ")
                            },
                )
                // The label is picked from shown, the animation's target, rather than from copied.
                // This lets the outgoing content keep its old label while the transition runs.
                AnimatedContent(targetState = copied, label = "copyCodeLabel") { shown ->
                    TextButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(code))
                            copied = true
                        },
                    ) {
                        Text(
                            stringResource(
                                if (shown) R.string.report_code_copied else R.string.report_copy_code,
                            ),
                        )
                    }
                }
            }
        }
        Text(
            text = stringResource(sentDetailRes(state)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Row that arms the detail window. While armed it shows the remaining
 *  minutes and seconds and the arm button is disabled. */
@Composable
private fun DetailWindowSection(
    state: DiagnosticUiState,
    onArmDetailWindow: () -> Unit,
) {
    val remaining = state.detailWindowRemainingSeconds
    // Any remaining value of zero or less counts as not armed, which hides the countdown and
    // re-enables the button.
    val armed = remaining > 0
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.report_detail_window_title),
                style = MaterialTheme.typography.titleSmall,
            )
            if (armed) {
                Text(
                    text =
                        stringResource(
                            R.string.report_detail_window_recording,
                            remaining / 60,
                            remaining % 60,
                        ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("diag.detailWindowCountdown"),
                )
            }
        }
        // Disabling the button while armed prevents re-arming mid-window. It becomes tappable
        // again once the remaining time reaches zero.
        TextButton(
            onClick = onArmDetailWindow,
            enabled = !armed,
            modifier = Modifier.testTag("diag.armDetailWindow"),
        ) {
            Text(
                stringResource(
                    if (armed) R.string.report_detail_window_active else R.string.report_detail_window_start,
                ),
            )
        }
    }
}

/**
 * Two steps map a reason code to a string: ReportSender.failureCopy picks the message category,
 * and this when picks the resource. The when is an expression with no else branch, so adding a new
 * ReportFailureCopy value stops compilation until it is mapped here.
 */
private fun failureCopyRes(reason: ReasonCode): Int =
    when (ReportSender.failureCopy(reason)) {
        ReportFailureCopy.UNREACHABLE -> R.string.report_fail_unreachable
        ReportFailureCopy.RATE_LIMITED -> R.string.report_fail_rate_limited
        ReportFailureCopy.SERVER -> R.string.report_fail_server
        ReportFailureCopy.TOO_LARGE -> R.string.report_fail_too_large
        ReportFailureCopy.SUSPENDED -> R.string.report_fail_suspended
        ReportFailureCopy.IDENTITY -> R.string.report_fail_identity
        ReportFailureCopy.REFUSED -> R.string.report_fail_refused
    }

/** Preview of the report body: monospace and vertically scrollable,
 *  with a toggle for extra detail and a notice above it when only part
 *  of the events is shown. */
@Composable
private fun ReportPreviewSection(
    state: DiagnosticUiState,
    onToggleShowExtraDetail: () -> Unit,
    enabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.report_preview_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The handler ignores the checkbox's new value and just asks for a toggle, so the
            // shown state depends entirely on the view model flipping showExtraDetail. The
            // checkbox is disabled while a send is in flight or a code is shown.
            Checkbox(
                checked = state.showExtraDetail,
                onCheckedChange = { onToggleShowExtraDetail() },
                enabled = enabled,
                modifier = Modifier.testTag("diag.showExtraDetail"),
            )
            Text(stringResource(R.string.report_show_extra_detail))
        }
        // The truncation notice appears only when fewer events are displayed than exist. For
        // example, 50 displayed out of 200 passes 50 and 200 to the format string.
        if (state.totalEventCount > state.displayedEventCount) {
            Text(
                text =
                    stringResource(
                        R.string.report_preview_truncated,
                        state.displayedEventCount,
                        state.totalEventCount,
                    ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Capping the height at 320 dp gives this inner scroll a bounded height inside the
            // screen's own verticalScroll. Longer previews scroll within the box rather than
            // stretching the page.
            Text(
                text = state.displayJson,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp)
                        .testTag("diag.exactBytes"),
            )
        }
    }
}
