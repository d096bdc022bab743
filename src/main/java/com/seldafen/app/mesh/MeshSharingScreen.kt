/*
 * Renders a two-tab sharing screen from lists of grants and pending invites supplied by the
 * caller, and reports each user action back through callbacks instead of changing those lists
 * itself. The top-level composable keeps two pieces of local state: the selected tab and an
 * optional pending confirmation. Removing a person or stopping an exit first stores a
 * confirmation, and the caller's callback runs only once the matching dialog is confirmed. The
 * first tab splits grants into current and history by state, merges current grants and invites
 * under shared exit headers, and picks per-row buttons through iShareActions. The second tab lists
 * grants shared with the user below an enter-code button that is always shown.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * "Sharing" screen with two tabs:
 *
 *  1. "Access I've shared" — [grantsIShare] and [invitesOut], grouped by exit.
 *     `pending`/`active`/`paused` rows render first; every other state
 *     collapses into a "History" sub-section at the bottom.
 *  2. "Devices shared with me" — [grantsSharedWithMe], with an "Enter code"
 *     button at the top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeshSharingScreen(
    grantsIShare: List<Grant>,
    grantsSharedWithMe: List<Grant>,
    onRemoveAccess: (Grant) -> Unit,
    onStopSharingExit: (List<Grant>) -> Unit,
    onShareAgain: (Grant) -> Unit,
    onLeave: (Grant) -> Unit,
    onEnterCode: () -> Unit,
    onApproveGrant: (Grant) -> Unit = {},
    invitesOut: List<PendingInvite> = emptyList(),
    onCancelInvite: (PendingInvite) -> Unit = {},
) {
    // 0 = "Access I've shared", 1 = "Devices shared with me".
    var tab by remember { mutableIntStateOf(0) }
    // Holds the action waiting for confirmation, and null means no dialog is shown. The first
    // tab's rows set this instead of calling onRemoveAccess or onStopSharingExit directly, so
    // nothing is removed without a second tap.
    var confirm by remember { mutableStateOf<PendingConfirm?>(null) }
    // The dialog is emitted whenever confirm is non-null, whichever tab is selected. Confirming
    // runs the caller's callback and then clears the state, while dismissing only clears it, so
    // the callback never fires.
    when (val c = confirm) {
        is PendingConfirm.RemovePerson -> RemoveAccessDialog(
            grant = c.grant,
            onConfirm = { onRemoveAccess(c.grant); confirm = null },
            onDismiss = { confirm = null },
        )
        is PendingConfirm.StopSharingExit -> StopSharingDialog(
            exitLabel = c.exitLabel,
            onConfirm = { onStopSharingExit(c.grants); confirm = null },
            onDismiss = { confirm = null },
        )
        null -> Unit
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("mesh.sharing"),
    ) {
        SecondaryTabRow(selectedTabIndex = tab) {
            Tab(
                selected = tab == 0,
                onClick = { tab = 0 },
                text = { Text(stringResource(R.string.mesh_sharing_tabIShare)) },
                modifier = Modifier.testTag("mesh.sharing.tab.iShare"),
            )
            Tab(
                selected = tab == 1,
                onClick = { tab = 1 },
                text = { Text(stringResource(R.string.mesh_sharing_tabSharedWithMe)) },
                modifier = Modifier.testTag("mesh.sharing.tab.sharedWithMe"),
            )
        }
        // Only the selected tab is composed, so switching tabs drops the other tab's composition,
        // including the scroll position of its lazy list.
        if (tab == 0) {
            // Remove and stop-sharing are wrapped so that they open a dialog first. Share-again,
            // approve and invite cancel go straight to the caller with no confirmation.
            IShareTab(
                grants = grantsIShare,
                onRemoveAccess = { confirm = PendingConfirm.RemovePerson(it) },
                onStopSharingExit = { label, grants ->
                    confirm = PendingConfirm.StopSharingExit(label, grants)
                },
                onShareAgain = onShareAgain,
                onApprove = onApproveGrant,
                invites = invitesOut,
                onCancelInvite = onCancelInvite,
            )
        } else {
            SharedWithMeTab(
                grants = grantsSharedWithMe,
                onLeave = onLeave,
                onEnterCode = onEnterCode,
            )
        }
    }
}

/**
 * Asks before removing one grant. It falls back to a generic "this exit" string when the grant has
 * no exit name and to the guest string when the label is blank, then passes both names as format
 * arguments to the title and body.
 */
@Composable
private fun RemoveAccessDialog(
    grant: Grant,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val exitName = grant.exitName ?: androidx.compose.ui.res.stringResource(R.string.mesh_sharing_thisExitFallback)
    val person = grant.person(androidx.compose.ui.res.stringResource(R.string.mesh_sharing_guestFallback))
    // The body sits in a vertically scrolling column, so text longer than the dialog can still be
    // scrolled into view.
    AlertDialog(
        modifier = Modifier.testTag("mesh.sharing.removeAccess.dialog"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("mesh.sharing.removeAccess.confirm"),
            ) { Text(stringResource(R.string.mesh_sharing_removeAccess)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("mesh.sharing.removeAccess.keep"),
            ) { Text(stringResource(R.string.mesh_sharing_keep)) }
        },
        title = { Text(text = androidx.compose.ui.res.stringResource(R.string.mesh_sharing_removeAccess_title, person, exitName)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(text = androidx.compose.ui.res.stringResource(R.string.mesh_sharing_removeAccess_body, person, exitName))
            }
        },
    )
}

/**
 * Asks before ending sharing for a whole exit. The label is the exit header text from the first
 * tab, which can be the fallback string for grants that have no exit name.
 */
@Composable
private fun StopSharingDialog(
    exitLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        modifier = Modifier.testTag("mesh.sharing.stopSharing.dialog"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("mesh.sharing.stopSharing.confirm"),
            ) { Text(stringResource(R.string.mesh_sharing_stopSharing_confirm)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("mesh.sharing.stopSharing.keep"),
            ) { Text(stringResource(R.string.mesh_sharing_keep)) }
        },
        title = { Text(text = androidx.compose.ui.res.stringResource(R.string.mesh_sharing_stopSharing_title, exitLabel)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(text = androidx.compose.ui.res.stringResource(R.string.mesh_sharing_stopSharing_body, exitLabel))
            }
        },
    )
}

/**
 * Builds the first tab as one lazy list. Each exit gets a section holding its current grants, its
 * invites and an optional stop-sharing button, and a single history section for all remaining
 * grants follows.
 */
@Composable
private fun IShareTab(
    grants: List<Grant>,
    onRemoveAccess: (Grant) -> Unit,
    onStopSharingExit: (String, List<Grant>) -> Unit,
    onShareAgain: (Grant) -> Unit,
    onApprove: (Grant) -> Unit,
    invites: List<PendingInvite>,
    onCancelInvite: (PendingInvite) -> Unit,
) {
    // The empty message appears only when both lists are empty. A tab holding only history grants
    // still shows the list, with just the history section.
    if (grants.isEmpty() && invites.isEmpty()) {
        EmptyTab(
            text = stringResource(R.string.mesh_sharing_emptyIShare),
            testTag = "mesh.sharing.iShare.empty",
        )
        return
    }
    // partition keeps the input order in both halves. PENDING, ACTIVE and PAUSED go to current,
    // and every other GrantState value lands in history.
    val (current, history) = grants.partition {
        it.state == GrantState.PENDING ||
            it.state == GrantState.ACTIVE ||
            it.state == GrantState.PAUSED
    }
    // Group the People rows by exit, in first-seen order.
    val exitFallback = stringResource(R.string.mesh_sharing_exitFallback)
    // groupBy keeps keys in first-seen order. All grants with a null exitName land under the one
    // fallback header.
    val currentByExit = current.groupBy { it.exitName ?: exitFallback }
    // Invites are grouped by exit name too, so an exit with both grants and invites gets a
    // single header.
    val invitesByExit = invites.groupBy { it.exitName ?: exitFallback }
    // Adding the two key sets yields a set, so an exit present in both appears once, with grant
    // exits first and invite-only exits after them. Example: grant exits [Home, Office] and invite
    // exits [Office, Cabin] give [Home, Office, Cabin].
    val exits = (currentByExit.keys + invitesByExit.keys).toList()
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        for (exit in exits) {
            // An exit known only from invites gets an empty grant list here, so it shows a header
            // and its invites but never a stop-sharing button.
            val exitCurrent = currentByExit[exit].orEmpty()
            // Lazy list keys must be unique, so each kind of item uses its own prefix. A grant and
            // an invite that share a grantId still get distinct keys. Header keys use the exit
            // text, which is unique because exits were deduplicated above.
            item(key = "exitHeader:$exit") {
                Text(
                    text = exit,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                )
            }
            items(exitCurrent, key = { "active:${it.grantId}" }) { grant ->
                IShareRow(grant = grant, onRemoveAccess = onRemoveAccess, onApprove = onApprove)
            }
            val exitInvites = invitesByExit[exit].orEmpty()
            items(exitInvites, key = { "invite:${it.grantId}" }) { invite ->
                InviteRow(invite = invite, onCancel = onCancelInvite)
            }
            // The button appears only when at least one grant under this exit is ACTIVE, and it
            // passes only those ACTIVE grants. PENDING and PAUSED grants under the same exit are
            // left out of the stop request.
            if (exitCurrent.any { it.state == GrantState.ACTIVE }) {
                item(key = "stopSharing:$exit") {
                    TextButton(
                        modifier = Modifier.testTag("mesh.sharing.stopSharing.$exit"),
                        onClick = { onStopSharingExit(exit, exitCurrent.filter { it.state == GrantState.ACTIVE }) },
                    ) {
                        Text(androidx.compose.ui.res.stringResource(R.string.mesh_sharing_stopSharing, exit))
                    }
                }
            }
        }
        // History is one flat list, not grouped by exit, and keeps the order the caller supplied.
        if (history.isNotEmpty()) {
            item {
                Divider(modifier = Modifier.padding(top = 12.dp))
                Text(stringResource(R.string.mesh_sharing_historyHeader))
            }
            items(history, key = { "history:${it.grantId}" }) { grant ->
                HistoryRow(grant = grant, onShareAgain = onShareAgain)
            }
        }
    }
}

/**
 * Maps a state to the buttons a current row offers. PENDING gets approve and remove, ACTIVE gets
 * remove only, and PAUSED or any other state gets none. IShareRow tests membership in this list,
 * so the on-screen button order comes from IShareRow, not from this list.
 */
internal fun iShareActions(state: GrantState): List<IShareAction> = when (state) {
    GrantState.PENDING -> listOf(IShareAction.APPROVE, IShareAction.REMOVE)
    GrantState.ACTIVE -> listOf(IShareAction.REMOVE)
    else -> emptyList()
}

/**
 * Shows one current grant: the person's name, a subtitle chosen by state, and the buttons that
 * iShareActions allows.
 */
@Composable
internal fun IShareRow(
    grant: Grant,
    onRemoveAccess: (Grant) -> Unit,
    onApprove: (Grant) -> Unit,
) {
    val guest = grant.person(androidx.compose.ui.res.stringResource(R.string.mesh_sharing_guestFallback))
    // Any state other than PENDING, ACTIVE and PAUSED gives an empty subtitle. IShareTab only
    // passes rows in those three states.
    val subtitle = when (grant.state) {
        GrantState.PENDING -> androidx.compose.ui.res.stringResource(R.string.mesh_sharing_pendingSubtitle)
        GrantState.ACTIVE -> {
            // The device count is passed twice. The first use picks the plural form and the second
            // fills the format argument, so 1 device and 3 devices pick different wording and both
            // show the number.
            val devices = androidx.compose.ui.res.pluralStringResource(
                R.plurals.mesh_sharing_deviceCount,
                grant.deviceCount,
                grant.deviceCount,
            )
            val expiry = grant.endsAt
            // With no end date the subtitle leaves out the expiry. Otherwise the end date,
            // formatted by formatShortDate, becomes a third format argument.
            if (expiry == null) {
                androidx.compose.ui.res.stringResource(
                    R.string.mesh_sharing_activeSubtitle_noEnd,
                    guest,
                    devices,
                )
            } else {
                androidx.compose.ui.res.stringResource(
                    R.string.mesh_sharing_activeSubtitle_withEnd,
                    guest,
                    devices,
                    formatShortDate(expiry),
                )
            }
        }
        GrantState.PAUSED -> {
            // Only the exact reason "needs_premium" shows the premium message. Any other reason,
            // including null, is shown as the exit being off, named by exitName or the general
            // exit fallback.
            if (grant.pausedReason == "needs_premium") {
                androidx.compose.ui.res.stringResource(R.string.mesh_sharing_pausedNeedsPremium)
            } else {
                androidx.compose.ui.res.stringResource(
                    R.string.mesh_sharing_pausedExitOff,
                    grant.exitName
                        ?: androidx.compose.ui.res.stringResource(R.string.mesh_sharing_exitFallback),
                )
            }
        }
        else -> ""
    }
    val actions = iShareActions(grant.state)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("mesh.sharing.iShare.${grant.grantId}"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(
                text = guest,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            if (IShareAction.APPROVE in actions) {
                TextButton(
                    modifier = Modifier.testTag("sharing.grant.approve"),
                    onClick = { onApprove(grant) },
                ) { Text(stringResource(R.string.mesh_sharing_approve)) }
            }
            if (IShareAction.REMOVE in actions) {
                // The accessibility description names both the guest and the exit, so a screen
                // reader can tell apart remove buttons that share the same visible text.
                val exitName = grant.exitName ?: androidx.compose.ui.res.stringResource(R.string.mesh_sharing_thisExitFallback)
                val a11y = androidx.compose.ui.res.stringResource(R.string.mesh_sharing_removeAccess_a11y, guest, exitName)
                TextButton(
                    modifier = Modifier
                        .testTag("mesh.sharing.iShare.${grant.grantId}.remove")
                        .semantics { contentDescription = a11y },
                    onClick = { onRemoveAccess(grant) },
                ) { Text(stringResource(R.string.mesh_sharing_removeAccess)) }
            }
        }
    }
}

/**
 * Shows one outgoing invite with its remaining time and a cancel button.
 */
@Composable
internal fun InviteRow(invite: PendingInvite, onCancel: (PendingInvite) -> Unit) {
    // The current time is read in Unix seconds to match expiresAt, and only during composition.
    // Nothing here schedules a recomposition, so the hour count changes only when the row
    // recomposes for another reason.
    val hoursLeft = inviteHoursLeft(invite.expiresAt, System.currentTimeMillis() / 1000)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("sharing.invite.row"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = invite.label.ifBlank {
                    // A blank label falls back to the exit name, and then to the general exit
                    // fallback.
                    invite.exitName ?: androidx.compose.ui.res.stringResource(R.string.mesh_sharing_exitFallback)
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // Zero hours covers both an invite with under an hour left and one already expired,
            // because inviteHoursLeft clamps at 0, so both show the less-than-an-hour text.
            Text(
                text = if (hoursLeft >= 1) androidx.compose.ui.res.stringResource(R.string.mesh_sharing_inviteSent, hoursLeft) else androidx.compose.ui.res.stringResource(R.string.mesh_sharing_inviteSent_lessThanHour),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        TextButton(
            modifier = Modifier.testTag("sharing.invite.cancel"),
            onClick = { onCancel(invite) },
        ) { Text(stringResource(R.string.mesh_sharing_inviteCancel)) }
    }
}

/**
 * Divisor that turns a span of Unix seconds into whole hours in inviteHoursLeft. Integer division
 * truncates: 7199 seconds left gives 1 hour, 3599 gives 0, and a past expiry of -7200 gives -2
 * before being clamped to 0.
 */
private const val SECONDS_PER_HOUR = 3600L

/**
 * Whole hours until [expiresAt] (Unix seconds), measured against [now]
 * (Unix seconds), clamped to 0 once the invite has expired.
 */
internal fun inviteHoursLeft(expiresAt: Long, now: Long): Int =
    ((expiresAt - now) / SECONDS_PER_HOUR).coerceAtLeast(0L).toInt()

/** Display name for this grant's person: the grant's label, or [fallback] when blank. */
internal fun Grant.person(fallback: String) = label.ifBlank { fallback }

/**
 * Summarises one grant in the history section. Every history row offers share-again, whatever its
 * state.
 */
@Composable
internal fun HistoryRow(grant: Grant, onShareAgain: (Grant) -> Unit) {
    val summary = when (grant.state) {
        // An expired grant without an end date passes an empty string as the date argument. States
        // other than EXPIRED, ENDED and LEFT all show the not-used summary.
        GrantState.EXPIRED -> androidx.compose.ui.res.stringResource(R.string.mesh_sharing_history_expired, grant.endsAt?.let(::formatShortDate) ?: "")
        GrantState.ENDED -> androidx.compose.ui.res.stringResource(R.string.mesh_sharing_history_ended)
        GrantState.LEFT -> androidx.compose.ui.res.stringResource(R.string.mesh_sharing_history_left, grant.person(androidx.compose.ui.res.stringResource(R.string.mesh_sharing_guestFallback)))
        else -> androidx.compose.ui.res.stringResource(R.string.mesh_sharing_history_notUsed)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("mesh.sharing.history.${grant.grantId}"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = summary,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(
            modifier = Modifier.testTag("mesh.sharing.history.${grant.grantId}.again"),
            onClick = { onShareAgain(grant) },
        ) { Text(stringResource(R.string.mesh_sharing_shareAgain)) }
    }
}

/**
 * Lists grants shared with the user. The enter-code button stays at the top whether or not the
 * list is empty.
 */
@Composable
private fun SharedWithMeTab(
    grants: List<Grant>,
    onLeave: (Grant) -> Unit,
    onEnterCode: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        TextButton(
            modifier = Modifier.testTag("mesh.sharing.enterCode"),
            onClick = onEnterCode,
        ) { Text(stringResource(R.string.mesh_sharing_enterCode)) }
        if (grants.isEmpty()) {
            EmptyTab(
                text = stringResource(R.string.mesh_sharing_emptySharedWithMe),
                testTag = "mesh.sharing.sharedWithMe.empty",
            )
        } else {
            LazyColumn {
                // Items are keyed by grantId, so grantIds in this list must be unique to meet the
                // lazy list's key rule. Each item receives the whole list together with its own
                // index.
                items(grants.size, key = { grants[it].grantId }) { index ->
                    SharedWithMeTabItem(items = grants, index = index, onLeave = onLeave)
                }
            }
        }
    }
}

/**
 * Centres a single muted message vertically in the available space. The test tag is placed on the
 * text itself, not on the column.
 */
@Composable
private fun EmptyTab(text: String, testTag: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.testTag(testTag),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
