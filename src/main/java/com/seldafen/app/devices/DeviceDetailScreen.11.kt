package com.seldafen.app.devices

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import com.seldafen.app.R
import kotlinx.coroutines.delay

// Tapping the value copies it to the private clipboard; the row briefly shows "Copied" unless the
// system shows its own confirmation.
@Composable
private fun CopyableDetailRow(
    display: String,
    copyValue: String,
    isTv: Boolean,
    label: String,
    monospace: Boolean = false,
    a11yEndingIn: Boolean = false,
) {
    val fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
    // On TV the value is shown as plain text without copy interaction.
    if (isTv) {
        Text(display, fontFamily = fontFamily)
        // Returning here means the TV path never creates the copied state or its timer.
        return
    }
    val context = LocalContext.current
    // Keyed on copyValue so it resets whenever the row shows different content.
    var justCopied by remember(copyValue) { mutableStateOf(false) }
    // The "Copied" text goes back to the value after a short while.
    LaunchedEffect(justCopied) {
        // The effect also runs with false on first composition and after each reset; only a true
        // value starts the timer.
        if (justCopied) {
            // A second tap while the row already shows "Copied" leaves the key unchanged, so this
            // delay is not restarted and the 1500 ms window is not extended.
            delay(1500L)
            justCopied = false
        }
    }
    // When the system shows its own clipboard confirmation, the row must not restate it.
    val showCopied = justCopied && !PrivateClipboard.systemShowsOwnConfirmation()
    // Spoken after the label and the ending of the value when a11yEndingIn is set.
    val hint = stringResource(R.string.devices_detail_a11y_copyHint)
    // Only the ending of the value is spoken, not the full value.
    val endingInSpoken = stringResource(R.string.devices_detail_a11y_endingIn, DeviceDetails.endingIn(copyValue))
    Text(
        text = when {
            // The confirmation replaces the value in place and keeps the row's font family.
            showCopied -> stringResource(R.string.devices_detail_copied)
            else -> display
        },
        fontFamily = fontFamily,
        modifier = Modifier
            .clickable {
                // The clipboard gets copyValue, which may differ from the displayed text.
                PrivateClipboard.copy(context, label, copyValue)
                justCopied = true
            }
            .then(
                // The focused node's text changes to "Copied", so its announcement is requested explicitly.
                if (showCopied) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
            )
            .then(
                if (a11yEndingIn) {
                    // Clear the child Text's semantics so TalkBack speaks only this replacement.
                    Modifier.clearAndSetSemantics {
                        contentDescription = "$label, $endingInSpoken. $hint"
                    }
                } else Modifier,
            ),
    )
}
