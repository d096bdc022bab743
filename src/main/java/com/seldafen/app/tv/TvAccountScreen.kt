/*
 * Builds the TV account tab as one lazy column fed by three streams: the account view model's UI
 * state and sign-out flow, and the mesh view model's state. All three are collected with lifecycle
 * awareness. Items are added only when they apply: the upgrade card when the plan offers one,
 * allowance rows for a non-empty quota, and the per-device mesh cards once this device is a
 * member. A linked account gets sign-out and delete, an unlinked one gets pairing. Clicks call
 * back to the host, act on a view model, or open a legal page.
 */
package com.seldafen.app.tv

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.ConnectionsSection
import com.seldafen.app.account.QuotaRow
import com.seldafen.app.account.SignOutFlow
import com.seldafen.app.account.TrustState
import com.seldafen.app.account.formatBackupBytes
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.fullName
import com.seldafen.app.mesh.tv.TvMeshConnectCard
import com.seldafen.app.mesh.tv.TvMeshEnterCodeCard
import com.seldafen.app.mesh.tv.TvMeshExitCard
import com.seldafen.app.mesh.tv.TvMeshNameCard
import com.seldafen.app.mesh.tv.TvMeshPendingLine
import com.seldafen.app.mesh.tv.TvMeshPublicNameCard

/**
 * The two legal pages, opened by the Terms and Privacy cards near the end of the list through
 * openUrl with the screen's context.
 */
private const val TERMS_URL = "https://vendor.example/legal/terms"
private const val PRIVACY_URL = "https://vendor.example/legal/privacy"

/**
 * The TV account tab: the plan (upgrade card while one is offered), allowance and connections,
 * the mesh cards, then settings, devices, pairing, sign-out and delete, the legal links, refresh
 * and the About section.
 */
@Composable
fun TvAccountScreen(
    viewModel: AccountViewModel,
    mesh: MeshViewModel,
    onOpenSettings: () -> Unit,
    onOpenDevices: () -> Unit,
    onPair: () -> Unit,
    onDelete: () -> Unit,
    onUpgrade: () -> Unit,
) {
    // The context is captured here because the link clicks run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val signOut by viewModel.signOutFlow.collectAsStateWithLifecycle()
    val meshState by mesh.uiState.collectAsStateWithLifecycle()
    // plan is read once per recomposition, so every check below sees the same snapshot of the
    // state.
    val plan = state.plan
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("tv.account"),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 24.dp),
    ) {
        item {
            Column(Modifier.testTag("tv.account.plan")) {
                Text(plan.tierLabel, style = MaterialTheme.typography.headlineSmall)
                // The trust check comes first, so while the plan's trust is UNKNOWN the loading
                // line shows even for a linked account. A linked account with no last-four digits
                // fills the template with an empty string.
                val line = when {
                    plan.trust == TrustState.UNKNOWN -> stringResource(R.string.tv_account_loading)
                    state.linked -> stringResource(R.string.tv_account_linked, state.accountLast4.orEmpty())
                    else -> stringResource(R.string.tv_account_not_linked)
                }
                Text(line, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Seconds since the epoch, multiplied by 1000 below because
                // getRelativeTimeSpanString takes milliseconds. A read stamped 120 seconds before
                // now shows as about two minutes ago.
                val read = plan.lastSuccessEpochSeconds
                Text(
                    if (read == null) {
                        stringResource(R.string.tv_account_reading_never)
                    } else {
                        stringResource(
                            R.string.tv_account_reading_from,
                            DateUtils.getRelativeTimeSpanString(read * 1000).toString(),
                        )
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The spacer sits inside the check, so no gap is left when no upgrade is offered.
        if (plan.offersUpgrade) {
            item(content = ComposableSingletonsTvAccountScreenKt.spacer8)
            item {
                TvFocusCard(
                    onClick = onUpgrade,
                    modifier = Modifier.fillMaxWidth().testTag("tv.account.upgrade"),
                    content = ComposableSingletonsTvAccountScreenKt.upgradeCard,
                )
            }
        }
        // The allowance spacer, heading and rows appear together or not at all, with one lazy item
        // per quota row in list order.
        if (state.quota.isNotEmpty()) {
            item(content = ComposableSingletonsTvAccountScreenKt.spacer12)
            item { Text(stringResource(R.string.tv_account_allowance_title), style = MaterialTheme.typography.titleMedium) }
            state.quota.forEach { row -> item { AllowanceRow(row) } }
        }
        // With no connections section, no line is shown; otherwise the line follows the allowance
        // rows.
        state.connections?.let { section -> item { ConnectionsLine(section) } }

        // Mesh: connect my devices, then this device's name, exit and public-name cards and the code entry.
        item(content = ComposableSingletonsTvAccountScreenKt.spacer12Again)
        // The new switch value goes straight to mesh.setMeshOn, and the card then shows whatever
        // isOn the next mesh state reports.
        item { TvMeshConnectCard(on = meshState.isOn, onToggle = { mesh.setMeshOn(it) }) }
        val self = meshState.self
        // Without a self member only the connect card shows. A PENDING self gets the approval hint
        // and the pending line. Any other state gets the name, exit, public-name and code-entry
        // cards.
        if (self != null) {
            if (self.state == MemberState.PENDING) {
                item(content = ComposableSingletonsTvAccountScreenKt.pendingApprovalHint)
                item { TvMeshPendingLine(show = true) }
            } else {
                // thisDevice may be null even when self is known; the == true checks below then
                // show both toggles off.
                val thisDevice = meshState.thisDevice
                item { TvMeshNameCard(fullName = self.fullName, addr4 = self.addr4) }
                // Each toggle hands its new value to mesh through the wrapper built on it, and the
                // shown state comes back through thisDevice.
                item { TvMeshExitCard(exitOn = thisDevice?.exitOn == true, onToggle = TvAccountSetExitOnReference(mesh)::invoke) }
                item {
                    TvMeshPublicNameCard(
                        on = thisDevice?.publicName == true,
                        onToggle = TvAccountSetPublicNameReference(mesh)::invoke,
                    )
                }
                // Submitted codes go to mesh through the wrapper built on it, the same way as the
                // toggles.
                item { TvMeshEnterCodeCard(onSubmit = TvAccountEnterCodeReference(mesh)::invoke) }
            }
        }

        // The settings and devices cards show in every account state, linked or not.
        item(content = ComposableSingletonsTvAccountScreenKt.spacer20)
        item {
            TvFocusCard(
                onClick = onOpenSettings,
                modifier = Modifier.fillMaxWidth().testTag("tv.account.settings"),
                content = ComposableSingletonsTvAccountScreenKt.settingsRow,
            )
        }
        item(content = ComposableSingletonsTvAccountScreenKt.spacer8)
        item {
            TvFocusCard(onClick = onOpenDevices, modifier = Modifier.fillMaxWidth().testTag("tv.account.devices")) {
                Text(
                    stringResource(R.string.tv_account_devices),
                    modifier = Modifier.padding(20.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        item(content = ComposableSingletonsTvAccountScreenKt.spacer20Again)
        // A linked account gets sign-out, any sign-out failure and delete; an unlinked account
        // gets only the pair card.
        if (state.linked) {
            // Sign-out runs in the account view model. While signOutFlow is Failed, that entry's
            // headline shows under this card in the error colour; any other state shows nothing
            // there.
            item {
                TvFocusCard(
                    onClick = TvAccountSignOutReference(viewModel)::invoke,
                    modifier = Modifier.fillMaxWidth().testTag("tv.account.signOut"),
                    content = ComposableSingletonsTvAccountScreenKt.signOutRow,
                )
            }
            (signOut as? SignOutFlow.Failed)?.let { failed ->
                item { Text(failed.entry.headline, color = MaterialTheme.colorScheme.error) }
            }
            item(content = ComposableSingletonsTvAccountScreenKt.spacer20Third)
            item {
                TvFocusCard(
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth().testTag("tv.account.delete"),
                    content = ComposableSingletonsTvAccountScreenKt.deleteAccountRow,
                )
            }
        } else {
            // Pairing is handed to the host through onPair, and the screen switches to the linked
            // branch once state.linked turns true.
            item {
                TvFocusCard(
                    onClick = onPair,
                    modifier = Modifier.fillMaxWidth().testTag("tv.account.pair"),
                    content = ComposableSingletonsTvAccountScreenKt.pairRow,
                )
            }
        }
        item(content = ComposableSingletonsTvAccountScreenKt.spacer32)
        item {
            // The two legal links and refresh share one row, and each link is padded 12 dp from
            // the card after it.
            Row {
                TvFocusCard(
                    onClick = { openUrl(context, TERMS_URL) },
                    modifier = Modifier.padding(end = 12.dp),
                    content = ComposableSingletonsTvAccountScreenKt.termsLabel,
                )
                TvFocusCard(
                    onClick = { openUrl(context, PRIVACY_URL) },
                    modifier = Modifier.padding(end = 12.dp),
                    content = ComposableSingletonsTvAccountScreenKt.privacyLabel,
                )
                // Refresh calls retryEntitlement on the account view model directly, not through a
                // host callback.
                TvFocusCard(
                    onClick = viewModel::retryEntitlement,
                    modifier = Modifier.testTag("tv.account.refresh"),
                    content = ComposableSingletonsTvAccountScreenKt.refreshLabel,
                )
            }
        }
        item(content = ComposableSingletonsTvAccountScreenKt.spacer20)
        // The About section is always the last item in the list.
        item(content = ComposableSingletonsTvAccountScreenKt.aboutSectionItem)
    }
}

/** One allowance window: what was moved of its cap, and whether it is spent. */
@Composable
private fun AllowanceRow(row: QuotaRow) {
    // Known window keys map to localized labels. An unknown key is shown raw, so "quarter" stays
    // "quarter" here and is capitalised below to "Quarter".
    val window = when (row.window) {
        "day" -> stringResource(R.string.account_quota_window_day)
        "week" -> stringResource(R.string.account_quota_window_week)
        "month" -> stringResource(R.string.account_quota_window_month)
        else -> row.window
    }
    Column(Modifier.padding(vertical = 4.dp)) {
        // The label's first character is upper-cased so that localized and raw labels both start
        // with a capital. Moved bytes and cap bytes are both formatted by formatBackupBytes.
        Text(
            stringResource(
                R.string.tv_account_allowance_row,
                window.replaceFirstChar { it.uppercase() },
                formatBackupBytes(row.movedBytes),
                formatBackupBytes(row.capBytes),
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A spent window adds a second line in the error colour under the figures.
        if (row.isExhausted) {
            Text(stringResource(R.string.tv_account_allowance_spent), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Connections left today, else when the next free one comes, else "more soon". */
@Composable
private fun ConnectionsLine(section: ConnectionsSection) {
    val remaining = section.remaining
    val wait = section.waitSeconds
    // A remaining count wins over a wait even when both are set; with neither set, the "more soon"
    // line shows.
    val text = when {
        // remaining.toInt() chooses the plural form while the value itself fills the placeholder,
        // so a count of 1 picks the singular form in English.
        remaining != null ->
            pluralStringResource(R.plurals.tv_account_connections_available, remaining.toInt(), remaining)
        // formatElapsedTime renders seconds as M:SS or H:MM:SS, so 125 becomes 2:05 and 3725
        // becomes 1:02:05.
        wait != null -> stringResource(
            R.string.tv_account_connections_next_free,
            DateUtils.formatElapsedTime(wait),
        )
        else -> stringResource(R.string.tv_account_connections_more_soon)
    }
    Text(text, modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyLarge)
}
