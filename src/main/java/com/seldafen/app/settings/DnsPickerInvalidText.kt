package com.seldafen.app.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

/**
 * Shows at most one message for the current custom DNS validation result.
 */
@Suppress("FunctionNaming")
@Composable
internal fun DnsPickerInvalidText(
    validation: MutableState<SettingsPresenter.CustomDnsInput>,
) {
    // A local-DNS-server refusal gets its own copy and outranks the
    // generic invalid message.
    val refusal =
        validation.value
            .firstRefusal
            ?.takeIf { it == ReasonCode.NE_DNS_SERVER_LOCAL }
    when {
        refusal != null -> Text(ReasonCopy.of(refusal).headline)
        // Shows no message when there is no refusal and no input was dropped.
        validation.value
            .firstRefusal == null &&
        !validation.value
            .droppedSomeInput -> Unit
        // Any other refusal or dropped input shows the generic
        // invalid message.
        else -> Text(stringResource(R.string.settings_dns_custom_invalid))
    }
}
