package com.seldafen.app.mesh

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import kotlinx.coroutines.launch

/** The invite lengths offered, in days; null is an invite without an end. */
private val SHARE_DAYS = listOf(1, 7, 30, null)

/**
 * Creates an invite to [targetLabel] in steps: who it is for (a label), what they may use (the
 * exit or the device only), for how long, then sending. Once [invite] is there it shows the link
 * (copy, share sheet, QR) and the 8-character code. A refusal ([seniorityRefused], [tierRefused],
 * [limitReached]) replaces the steps; a tier refusal offers the plans.
 */
@Composable
internal fun MeshShareCreateFlow(
    targetLabel: String,
    seniorityRefused: Boolean,
    tierRefused: Boolean,
    invite: Invite?,
    limitReached: Boolean,
    onSend: (label: String, scope: GrantScope, days: Int?) -> Unit,
    onOpenPaywall: () -> Unit,
    onDone: () -> Unit,
) {
    var step by remember { mutableStateOf(ShareStep.WHO) }
    var label by remember { mutableStateOf("") }
    var scope by remember { mutableStateOf(GrantScope.EXIT) }
    var days by remember { mutableStateOf<Int?>(7) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("mesh.share"),
    ) {
        Text(targetLabel, style = MaterialTheme.typography.labelLarge)
        val refusal = when {
            tierRefused -> R.string.mesh_share_tierRefused
            seniorityRefused -> R.string.mesh_share_seniorityRefused
            limitReached -> R.string.mesh_reason_shareLimit
            else -> null
        }
        when {
            invite != null -> ShareSent(invite, onDone)
            refusal != null -> {
                Text(
                    stringResource(refusal),
                    modifier = Modifier.padding(top = 12.dp).testTag("mesh.share.refused"),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onDone, content = ComposableSingletonsMeshShareFlow.doneLabel)
                    if (tierRefused) {
                        Button(
                            onClick = onOpenPaywall,
                            modifier = Modifier.testTag("mesh.share.seePlans"),
                            content = ComposableSingletonsMeshShareFlow.seePlansLabel,
                        )
                    }
                }
            }
            else -> when (step) {
                ShareStep.WHO -> {
                    StepTitle(stringResource(R.string.mesh_share_whoIsThisFor))
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        modifier = Modifier.fillMaxWidth().testTag("mesh.share.label"),
                        placeholder = ComposableSingletonsMeshShareFlow.namePlaceholder,
                        singleLine = true,
                    )
                    NextButton(enabled = label.isNotBlank()) { step = ShareStep.WHAT }
                }
                ShareStep.WHAT -> {
                    StepTitle(stringResource(R.string.mesh_share_whatCanUse))
                    Choice(
                        selected = scope == GrantScope.EXIT,
                        title = stringResource(R.string.mesh_share_scope_exit),
                        detail = stringResource(R.string.mesh_share_scope_exit_detail),
                        testTag = "mesh.share.scope.exit",
                    ) { scope = GrantScope.EXIT }
                    Choice(
                        selected = scope == GrantScope.DEVICE,
                        title = stringResource(R.string.mesh_share_scope_device),
                        detail = stringResource(R.string.mesh_share_scope_device_detail),
                        testTag = "mesh.share.scope.device",
                    ) { scope = GrantScope.DEVICE }
                    NextButton(enabled = true) { step = ShareStep.DURATION }
                }
                ShareStep.DURATION -> {
                    StepTitle(stringResource(R.string.mesh_share_forHowLong))
                    SHARE_DAYS.forEach { d ->
                        Choice(
                            selected = days == d,
                            title = stringResource(
                                when (d) {
                                    1 -> R.string.mesh_share_duration_1day
                                    7 -> R.string.mesh_share_duration_7days
                                    30 -> R.string.mesh_share_duration_30days
                                    else -> R.string.mesh_share_duration_noEnd
                                },
                            ),
                            detail = null,
                            testTag = "mesh.share.days.${d ?: "noEnd"}",
                        ) { days = d }
                    }
                    Button(
                        onClick = {
                            step = ShareStep.SENDING
                            onSend(label.trim(), scope, days)
                        },
                        modifier = Modifier.padding(top = 16.dp).testTag("mesh.share.send"),
                    ) { Text(stringResource(R.string.mesh_share_sendInvite)) }
                }
                ShareStep.SENDING, ShareStep.SENT -> Row(
                    modifier = Modifier.padding(top = 16.dp).testTag("mesh.share.sending"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(stringResource(R.string.mesh_share_sendingInvite), modifier = Modifier.padding(start = 12.dp))
                }
            }
        }
    }
}

/** The sent invite: its link (copy, share sheet, QR on request) and its code (on request). */
@Composable
private fun ShareSent(invite: Invite, onDone: () -> Unit) {
    val link = MeshAnswers.inviteLink(invite.secret)
    val clipboard = LocalClipboard.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showQr by remember { mutableStateOf(false) }
    var showCode by remember { mutableStateOf(false) }
    val chooserTitle = stringResource(R.string.mesh_share_shareSheet)

    StepTitle(stringResource(R.string.mesh_share_inviteSent))
    Text(stringResource(R.string.mesh_share_linkCaption), style = MaterialTheme.typography.bodyMedium)
    Text(
        link,
        modifier = Modifier.padding(top = 4.dp).testTag("mesh.share.link"),
        style = MaterialTheme.typography.bodySmall,
    )
    Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { scope.launch { clipboard.copyInviteLink(link) } },
            modifier = Modifier.testTag("mesh.share.copyLink"),
            content = ComposableSingletonsMeshShareFlow.copyLinkLabel,
        )
        OutlinedButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                context.startActivity(Intent.createChooser(send, chooserTitle))
            },
            modifier = Modifier.testTag("mesh.share.shareSheet"),
        ) { Text(chooserTitle) }
    }
    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { showQr = !showQr },
            modifier = Modifier.testTag("mesh.share.showQr"),
            content = ComposableSingletonsMeshShareFlow.showQrLabel,
        )
        OutlinedButton(
            onClick = { showCode = !showCode },
            modifier = Modifier.testTag("mesh.share.showCode"),
            content = ComposableSingletonsMeshShareFlow.showCodeLabel,
        )
    }
    if (showQr) {
        MeshQrCode(link, modifier = Modifier.padding(top = 12.dp).size(220.dp))
    }
    if (showCode) {
        Text(
            stringResource(R.string.mesh_share_codeCaption),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            invite.code,
            modifier = Modifier.padding(top = 4.dp).testTag("mesh.share.code"),
            style = MaterialTheme.typography.headlineMedium,
        )
    }
    Button(
        onClick = onDone,
        modifier = Modifier.padding(top = 16.dp).testTag("mesh.share.done"),
        content = ComposableSingletonsMeshShareFlow.doneLabel,
    )
}

@Composable
private fun StepTitle(text: String) {
    Text(text, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp), style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun NextButton(enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.padding(top = 16.dp).testTag("mesh.share.next"),
    ) { Text(stringResource(R.string.mesh_share_next)) }
}

/** One selectable option: the whole row takes the tap, the radio button only draws the state. */
@Composable
private fun Choice(selected: Boolean, title: String, detail: String?, testTag: String, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(vertical = 6.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
