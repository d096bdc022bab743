/*
 * Text labels for mesh flow buttons, read from string resources inside a row.
 * shareWithPersonButtonText shows the same resource as shareWithPersonText, so both change
 * together.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

@Composable
fun RowScope.shareWithPersonButtonText() = Text(text = stringResource(id = R.string.mesh_deviceDetail_shareWithPerson))

@Composable
fun RowScope.acceptDismissText() = Text(text = stringResource(id = R.string.mesh_accept_dismiss))

// The mesh routes: the per-device detail, the sharing (invite) flow and the accept/join flow.
// Each holds only the state its flow owns (the consent latch, the in-flight request, the last
// answer) and forwards the member's intents to actions on the shared model.

// Grant states that still count as live sharing — the ones "Manage sharing" acts on.
private val LIVE_GRANT_STATES = setOf(GrantState.PENDING, GrantState.ACTIVE, GrantState.PAUSED)

/**
 * One paired device: its detail block, plus a share button when sharing is enabled.
 * Everything it draws is a projection of [MeshUiState].
 */
@Composable
fun MeshDeviceRoute(
    viewModel: MeshViewModel,
    memberId: String,
    onShare: (MeshMember) -> Unit,
    onOpenSharing: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val sharingEnabled by MeshCapabilities.sharingEnabled.collectAsStateWithLifecycle()
    // The device has left the mesh: draw nothing rather than a stale half-view.
    val member = state.members.firstOrNull { it.memberId == memberId } ?: return
    // Only live grants toward this device are counted.
    val grantsIShare = state.grantsIShare.filter {
        it.exitMemberId == memberId && it.state in LIVE_GRANT_STATES
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("mesh.deviceRoute"),
    ) {
        // Manage is offered when live grants exist, or when sharing is enabled and this device has
        // its exit on; live grants alone are enough, so sharing already given can still be managed
        // after sharing is turned off.
        MeshDeviceDetailBlock(
            member = member,
            meshId = state.self?.meshId.orEmpty(),
            peopleWithAccessCount = grantsIShare.size,
            sharingVisible = (sharingEnabled || grantsIShare.isNotEmpty()) &&
                (member.exitOn || grantsIShare.isNotEmpty()),
            onOpenSharing = onOpenSharing,
        )
        // The share button follows the flag alone, so it can be hidden while manage stays
        // available.
        if (sharingEnabled) {
            Button(
                onClick = { onShare(member) },
                modifier = Modifier
                    .padding(top = 12.dp)
                    .testTag("mesh.deviceRoute.share"),
            ) { shareWithPersonButtonText() }
        }
    }
}

/**
 * The sharing flow: the consent screen until consent is given, then the invite creation flow.
 * The answer to the last invite request is matched by its request id.
 */
@Composable
fun MeshShareRoute(
    viewModel: MeshViewModel,
    exitMemberId: String,
    targetLabel: String,
    onOpenPaywall: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Read once when the route enters composition; give() records the consent before the latch
    // flips, so the next visit skips this screen.
    var consented by remember { mutableStateOf(MeshShareConsent.given(context)) }
    if (!consented) {
        MeshConsentScreen(
            {
                MeshShareConsent.give(context)
                consented = true
            },
            onDone,
        )
        return
    }

    // Id of the request in flight; 0 when none is.
    var asked by remember { mutableStateOf(0) }
    var outcome by remember { mutableStateOf<ShareOutcome?>(null) }

    // Keyed on the model, so one collector lives for the route's lifetime; it reads asked at each
    // reply, not a captured copy.
    LaunchedEffect(viewModel) {
        // Replies with no request in flight or a different request id are dropped, including late
        // answers to a superseded request.
        viewModel.replies.collect { reply ->
            if (asked == 0 || reply.re != asked) return@collect
            // A reply that maps to no outcome leaves the request in flight and keeps waiting.
            val answer = MeshAnswers.share(reply) ?: return@collect
            outcome = answer
            // Clearing the id after the answer means a repeated reply with the same id is ignored.
            asked = 0
            // A tier refusal both sets the outcome and opens the paywall.
            if (answer == ShareOutcome.TierRefused) onOpenPaywall()
        }
    }

    MeshShareCreateFlow(
        targetLabel,
        outcome == ShareOutcome.SeniorityRefused,
        outcome == ShareOutcome.TierRefused,
        (outcome as? ShareOutcome.Sent)?.invite,
        outcome == ShareOutcome.LimitReached,
        { label: String, scope: GrantScope, expiry: Int? ->
            outcome = null
            // The new id replaces any earlier one, so an answer to the earlier request is dropped.
            asked = viewModel.createInvite(exitMemberId, scope, expiry, label)
        },
        onOpenPaywall,
        onDone,
    )
}

/**
 * The accept flow: join with an invite, turning the mesh on first if it is off.
 *
 * A redeemed code is queued rather than sent at once; the queue is drained only when the
 * daemon shows this device ADMITTED and the projection SYNCED. The reply to the dispatch is
 * then matched by its request id.
 */
@Composable
fun MeshAcceptRoute(
    viewModel: MeshViewModel,
    /** Preselected from the unknown-exit sheet; null opens the code entry instead. */
    secret: String?,
    onTurnMeshOn: () -> Unit,
    onDone: () -> Unit,
    /** Whether this device has an account: the mesh runs only for one. */
    hasAccount: Boolean = true,
    onCreateAccount: () -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // A code entered without an account: the sheet asks for one instead of accepting.
    var needsAccount by remember { mutableStateOf(false) }

    // Whether the queued code was typed in (a code) rather than handed over (a link).
    var typed by remember { mutableStateOf(false) }
    // The code waiting to be dispatched.
    var queued by remember { mutableStateOf<String?>(null) }
    // Id of the request in flight; 0 when none is.
    var asked by remember { mutableStateOf(0) }
    var outcome by remember { mutableStateOf<AcceptOutcome?>(null) }

    // Queues [code], remembering how it was entered, and turns the mesh on if it is off.
    fun redeem(code: String, fromTyped: Boolean) {
        if (!hasAccount) { needsAccount = true; return }
        // Set before queuing, because the drain effect reads it to choose enterCode or acceptLink.
        typed = fromTyped
        outcome = null
        // The mesh is turned on first; the code waits in the queue until the device is admitted.
        if (!state.isOn) onTurnMeshOn()
        queued = code
    }

    LaunchedEffect(viewModel) {
        viewModel.replies.collect { reply ->
            if (asked == 0 || reply.re != asked) return@collect
            // A reply that maps to no outcome keeps the request in flight.
            outcome = MeshAnswers.accept(reply, typed) ?: return@collect
            asked = 0
        }
    }

    // Admission needs all three: ADMITTED, a SYNCED projection and a non-empty member id.
    val admitted = state.self?.state == MemberState.ADMITTED &&
        state.syncState == SyncState.SYNCED &&
        state.self?.memberId?.isNotEmpty() == true
    // Reruns when either admission or the queue changes, so a code queued after admission is sent
    // at once.
    LaunchedEffect(admitted, queued) {
        // The code stays queued until the device is admitted.
        val code = queued ?: return@LaunchedEffect
        if (!admitted) return@LaunchedEffect
        // The queue is cleared before dispatch so the same code is sent only once.
        queued = null
        asked = if (typed) viewModel.enterCode(code) else viewModel.acceptLink(code)
    }

    Column(modifier = Modifier.fillMaxWidth().testTag("mesh.acceptRoute")) {
        when (val done = outcome) {
            is AcceptOutcome.Accepted ->
                // A side effect, not composition work: the flow is over.
                LaunchedEffect(done) { onDone() }

            is AcceptOutcome.AwaitingApproval -> MeshAcceptSheet(
                exitOrDeviceLabel = "",
                endDateLabel = null,
                hasAccount = true,
                sentPendingApproval = true,
                sharerLabel = null,
                onAccept = {},
                onCreateAccount = {},
                onNotNow = onDone,
            )

            // Failed codes have their "cp." prefix removed before being mapped to a reason
            // headline.
            AcceptOutcome.Invalid -> Refusal(
                stringResource(R.string.mesh_reason_inviteInvalid),
                stringResource(R.string.mesh_reason_inviteInvalid_action),
                onDone,
            )
            is AcceptOutcome.Failed ->
                Refusal(
                    ReasonCopy.of(ReasonCode.fromCpCode(done.code.removePrefix("cp."))).headline,
                    null,
                    onDone,
                )
            null -> {
                // Entry is shown only when nothing is queued or in flight; otherwise the progress
                // line is shown.
                if (queued == null && asked == 0) {
                    // A preselected secret is redeemed as a link and skips code entry.
                    if (secret != null || needsAccount) {
                        MeshAcceptSheet(
                            exitOrDeviceLabel = stringResource(R.string.mesh_accept_unknownExit),
                            endDateLabel = null,
                            hasAccount = hasAccount,
                            sentPendingApproval = false,
                            sharerLabel = null,
                            onAccept = { secret?.let { redeem(it, false) } },
                            onCreateAccount = onCreateAccount,
                            onNotNow = onDone,
                        )
                    } else {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text(
                                text = stringResource(R.string.mesh_sharing_enterCode),
                                style = MaterialTheme.typography.titleLarge,
                            )
                            MeshEnterCodeField { code ->
                                if (MeshAnswers.isInviteCode(code)) {
                                    redeem(code, true)
                                } else {
                                    // Text that is not an invite code is refused here, without
                                    // sending a request.
                                    outcome = AcceptOutcome.Invalid
                                }
                            }
                        }
                    }
                } else {
                    // Bring-up (queued) or dispatch (asked) in flight.
                    Text(
                        stringResource(R.string.mesh_accept_accepting),
                        modifier = Modifier
                            .padding(20.dp)
                            .testTag("mesh.accept.accepting"),
                    )
                }
            }
        }
    }
}

/**
 * A dead end with a way out: the reason, an optional [action] hint, and a dismiss that hands
 * control back to [onDone].
 */
@Composable
private fun Refusal(text: String, action: String?, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(20.dp)
            .testTag("mesh.accept.refused"),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
        action?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        OutlinedButton(
            onClick = onDone,
            modifier = Modifier
                .padding(top = 16.dp)
                .testTag("mesh.accept.dismiss"),
        ) { acceptDismissText() }
    }
}
