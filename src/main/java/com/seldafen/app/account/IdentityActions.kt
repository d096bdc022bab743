package com.seldafen.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R

/**
 * Devices, pair, sign-out, change-number and delete actions. One `Row` holds the devices and pair actions;
 * sign-out, change-number and delete follow below it.
 *
 * `removable` controls whether sign-out is offered; `numberChangeEnabled` controls whether change-number is offered.
 */
@Composable
fun IdentityActions(
    viewModel: AccountViewModel,
    onOpenDevices: () -> Unit,
    removable: Boolean,
    numberChangeEnabled: Boolean = false,
) {
    // Re-check the number change whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.numberChange.recheck() }
    // This state decides whether sign-out is enabled and which status line appears under it.
    val signOut by viewModel.signOutFlow.collectAsStateWithLifecycle()
    // Gated action: navigates to change-number and starts the number-change flow.
    val changeNumber = rememberChangeNumberGate { viewModel.navigate(AccountDestination.ChangeNumber); viewModel.numberChange.start() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = onOpenDevices, modifier = Modifier.testTag("account.identity.devices")) { identityDevicesLabel() }
        TextButton(onClick = { viewModel.navigate(AccountDestination.PairClaim) }, modifier = Modifier.testTag("account.identity.pair")) { addDeviceWithCodeLabel() }
    }
    // When removable is false, neither the sign-out button nor its status text is shown.
    if (removable) {
        // Disabled while a sign-out is in progress.
        TextButton(
            onClick = viewModel::signOut,
            modifier = Modifier.testTag("account.identity.signout"),
            enabled = signOut !is SignOutFlow.SigningOut,
        ) { signOutLabel() }
        // Copied into a local so the checks below can smart-cast it, which a `by` delegated
        // property does not allow.
        val flow = signOut
        // Failed shows its own headline and Unconfirmed shows fixed copy; every other state shows
        // no status text.
        if (flow is SignOutFlow.Failed) Text(flow.entry.headline, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        else if (flow == SignOutFlow.Unconfirmed) Text(
            stringResource(R.string.account_identity_signOutUnconfirmed),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    if (numberChangeEnabled) {
        // Runs through the gated action rather than calling navigate directly.
        TextButton(onClick = changeNumber, modifier = Modifier.testTag("account.identity.changeNumber")) { numberChangeRowLabel() }
        Text(stringResource(R.string.numberChange_rowHint), style = MaterialTheme.typography.bodySmall)
    }
    // Delete is always offered, whatever removable and numberChangeEnabled say.
    TextButton(onClick = { viewModel.navigate(AccountDestination.Delete) }, modifier = Modifier.testTag("account.identity.delete")) { deleteAccountActionLabel() }
}
