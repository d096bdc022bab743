/*
 * Compose UI for receiving a shared exit or device: a sheet that picks one of three states from
 * its flags, and a field for entering an eight-character code. The sheet keeps no state of its
 * own, and every user action leaves through the caller's callbacks. acceptBodyRes chooses the body
 * text so that the number of format arguments matches whether an expiry label exists.
 * MeshEnterCodeField holds the typed code in remembered state and passes it to onSubmit only when
 * it has exactly eight characters.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import java.util.Locale
import kotlin.collections.listOfNotNull

/**
 * "<Device> is shared with you" — shows the shared exit or device, the expiry if there
 * is one, and either Accept / Not now or, without an account, a prompt to create one.
 * Once a request has been sent, it shows that approval by the sharer is pending.
 */
@Composable
fun MeshAcceptSheet(
    exitOrDeviceLabel: String,
    endDateLabel: String?,
    hasAccount: Boolean,
    sentPendingApproval: Boolean,
    sharerLabel: String?,
    onAccept: () -> Unit,
    onCreateAccount: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Scrolling lets content taller than the sheet still reach the buttons; the padding sits
    // inside the scroll area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("mesh.accept"),
    ) {
        // This flag is checked before hasAccount, so while a request is pending neither Accept nor
        // create-account appears, whatever the account state.
        if (sentPendingApproval) {
            // The request waits for the sharer's approval; only offer to dismiss.
            Text(
                stringResource(
                    R.string.mesh_accept_pendingApproval,
                    sharerLabel ?: stringResource(R.string.mesh_accept_theSharersDevice),
                ),
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(modifier = Modifier.padding(top = 16.dp)) {
                // Dismiss calls the same onNotNow callback, so the caller handles both exits
                // alike.
                OutlinedButton(onClick = onNotNow, modifier = Modifier.testTag("mesh.accept.dismiss")) {
                    Text(stringResource(R.string.mesh_accept_dismiss))
                }
            }
        } else {
            Text(
                stringResource(R.string.mesh_accept_isSharedWithYou, exitOrDeviceLabel),
                style = MaterialTheme.typography.titleLarge,
            )
            // With a null endDateLabel the spread array is empty and the no-date string gets zero
            // arguments; with a label it holds one element for the dated string. acceptBodyRes and
            // this array must stay in step.
            Text(
                stringResource(
                    acceptBodyRes(endDateLabel),
                    *listOfNotNull(endDateLabel).toTypedArray(),
                ),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Without an account, only the create-account path is offered; there is neither Accept
            // nor Not now.
            if (!hasAccount) {
                Text(
                    stringResource(R.string.mesh_accept_needsAccount),
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(
                    onClick = onCreateAccount,
                    modifier = Modifier.padding(top = 12.dp).testTag("mesh.accept.createAccount"),
                ) { Text(stringResource(R.string.mesh_accept_createAccount)) }
            } else {
                Row(modifier = Modifier.padding(top = 16.dp)) {
                    OutlinedButton(onClick = onNotNow, modifier = Modifier.testTag("mesh.accept.notNow")) {
                        Text(stringResource(R.string.mesh_accept_notNow))
                    }
                    // The Spacer has no size of its own; its start padding gives an 8dp gap
                    // between the two buttons.
                    Spacer(Modifier.padding(start = 8.dp))
                    Button(onClick = onAccept, modifier = Modifier.testTag("mesh.accept.accept")) {
                        Text(stringResource(R.string.mesh_accept_accept))
                    }
                }
            }
        }
    }
}

/**
 * Plain function, not composable, mapping a null label to the no-date resource and any non-null
 * label to the dated one.
 */
fun acceptBodyRes(endDateLabel: String?): Int =
    if (endDateLabel == null) R.string.mesh_accept_bodyNoDate else R.string.mesh_accept_body

/** 8-char share-code entry. */
@Composable
fun MeshEnterCodeField(onSubmit: (String) -> Unit) {
    // remember keeps the code across recompositions but not across a configuration change.
    var code by remember { mutableStateOf("") }
    Column(modifier = Modifier.testTag("mesh.enterCode")) {
        // An edit that would exceed 8 characters is dropped whole rather than truncated, so
        // pasting 9 characters leaves the field unchanged. Locale.ROOT keeps uppercasing
        // independent of the device language. Characters are not filtered, so spaces count toward
        // the 8.
        OutlinedTextField(
            value = code,
            onValueChange = { if (it.length <= 8) code = it.uppercase(Locale.ROOT) },
            modifier = Modifier.fillMaxWidth().testTag("mesh.enterCode.field"),
            placeholder = { Text(stringResource(R.string.mesh_accept_codePlaceholder)) },
            singleLine = true,
        )
        // The button is enabled only at exactly 8 characters and submits the already-uppercased
        // code. The field is not cleared afterwards.
        Button(
            onClick = { onSubmit(code) },
            enabled = code.length == 8,
            modifier = Modifier.padding(top = 8.dp).testTag("mesh.enterCode.submit"),
        ) { Text(stringResource(R.string.mesh_accept_continue)) }
    }
}
