/*
 * Adds the TV mesh Locations sections to a lazy list: the caller's own exits, then exits shared
 * with this device, each under a header that appears only when its list is non-empty. The caller
 * owns every piece of state here. The list reads `MeshUiState`, takes the single expanded member
 * id as `expandedOffline`, and reports any change through `onToggleOffline` rather than storing
 * it. Own exits are drawn by `TvExitCard` and shared exits inline. Both kinds of row ask
 * `state.carries` whether to show the checkmark for the session's current exit.
 */
package com.seldafen.app.mesh.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.mesh.ExitRowText
import com.seldafen.app.mesh.Grant
import com.seldafen.app.mesh.MeshMember
import com.seldafen.app.mesh.MeshUiState
import com.seldafen.app.mesh.SyncState
import com.seldafen.app.mesh.exitDetailText
import com.seldafen.app.mesh.exitRowText
import com.seldafen.app.mesh.exitWordText
import com.seldafen.app.mesh.formatShortDate
import com.seldafen.app.mesh.glyph
import com.seldafen.app.tv.TvFocusCard

/**
 * The TV counterpart of the phone Locations-tab contents: the caller's own
 * exits as [ExitRowText]-driven rows -- kind glyph, one-word state, offline
 * detail expanded in place -- followed by the exits shared with this device.
 * Ready exits are one D-pad-focusable card tap away from connecting. A single
 * vertical `LazyListScope` run.
 */
fun LazyListScope.tvMeshLocationsSections(
    state: MeshUiState,
    expandedOffline: String?,
    onToggleOffline: (String?) -> Unit,
    onTapExit: (MeshMember) -> Unit,
    onTapSharedExit: (Grant) -> Unit = {},
) {
    // While a sync is in flight no rows are shown.
    if (state.syncState == SyncState.SYNCING) return
    // A header is emitted only with its rows, so an empty `myExits` leaves no lone heading.
    if (state.myExits.isNotEmpty()) {
        // Each key has its own prefix, so header and row keys from the two sections never collide
        // in the one lazy list.
        item(key = "tv.mesh.myExits.header") {
            TvMeshSectionHeader(stringResource(R.string.mesh_locations_myExits))
        }
        // Keying rows by `memberId` keeps focus and item state tied to a member when the list
        // reorders. Lazy list keys must be unique, so each `memberId` may appear only once in
        // `myExits`.
        items(state.myExits, key = { "tv.mesh.myExits.${it.memberId}" }) { member ->
            TvExitCard(
                member = member,
                expanded = expandedOffline == member.memberId,
                active = state.carries(member.memberId),
                onToggleOffline = onToggleOffline,
                onClick = { onTapExit(member) },
            )
        }
    }
    // Exits other members shared with this device.
    if (state.sharedExits.isNotEmpty()) {
        // The shared section always follows the own-exits section in the same vertical run.
        item(key = "tv.mesh.shared.header") {
            TvMeshSectionHeader(stringResource(R.string.mesh_locations_sharedWithMe))
        }
        // Keys use `grantId`, so two grants pointing at the same exit member still get separate
        // rows.
        items(state.sharedExits, key = { "tv.mesh.shared.${it.grantId}" }) { grant ->
            TvFocusCard(
                onClick = { onTapSharedExit(grant) },
                modifier = Modifier.fillMaxWidth().testTag("tv.mesh.shared.${grant.grantId}"),
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 18.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `exitName` is shown when present, otherwise the grant's `label`. The weight
                    // lets the name take the width the trailing texts leave free.
                    Text(
                        text = grant.exitName ?: grant.label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // A grant with an `endsAt` shows an until-date line; a null `endsAt` shows the
                    // no-end-date string instead.
                    Text(
                        text = grant.endsAt?.let {
                            // `formatShortDate` turns the end instant into the short text slotted
                            // into the until-date string resource.
                            stringResource(R.string.mesh_locations_untilDate, formatShortDate(it))
                        } ?: stringResource(R.string.mesh_locations_noEndDate),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Carrying marker (mirrors TvExitCard's): this grant's
                    // exit is the member the session is riding.
                    if (state.carries(grant.exitMemberId)) {
                        Text(
                            "✓",
                            modifier = Modifier.padding(start = 16.dp)
                                .testTag("tv.mesh.shared.${grant.grantId}.current"),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Styles the section title in a smaller, muted type, with extra top padding to separate one
 * section from the previous one.
 */
@Composable
internal fun TvMeshSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A focusable exit row. Ready exits call [onClick] on a D-pad tap; exits
 *  with an offline detail toggle that detail in place instead. */
@Composable
private fun TvExitCard(
    member: MeshMember,
    expanded: Boolean,
    active: Boolean,
    onToggleOffline: (String?) -> Unit,
    onClick: () -> Unit,
) {
    // A ready exit always connects on tap, even when it also has detail text.
    val ready = member.isReadyExit
    val rowText = exitRowText(member)
    val word = exitWordText(rowText)
    // Picks the tap action. A ready exit calls `onClick`. An exit with offline detail toggles it:
    // the row sends null if it is already expanded, otherwise its own id. Because the caller holds
    // one `String?`, at most one detail is open. For example, with "a" expanded, tapping row "b"
    // sends "b", which collapses "a". Any other exit gets a no-op, yet the card stays focusable.
    val onRowTap = when {
        ready -> onClick
        rowText.detail != null ->
            ({ onToggleOffline(if (expanded) null else member.memberId) })
        else -> ({})
    }
    Column {
        // The content description joins the name and the state word, such as "Den, offline", so
        // the row's state is read aloud along with its name.
        TvFocusCard(
            onClick = onRowTap,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "${member.name}, $word" }
                .testTag("tv.mesh.myExits.${member.memberId}"),
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 18.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The kind glyph leads the row, followed by a fixed 16dp gap before the name.
                Text(member.kind.glyph, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(16.dp))
                // Weight 1 pushes the state word and the checkmark to the trailing edge.
                Text(
                    member.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(word, style = MaterialTheme.typography.bodyMedium)
                // The carrying marker: this exit is the member the session
                // is riding.
                if (active) {
                    Text(
                        "✓",
                        modifier = Modifier.padding(start = 16.dp)
                            .testTag("tv.mesh.myExits.${member.memberId}.current"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
        }
        // Offline detail under the row, as a second focusable card; selecting
        // it collapses the detail.
        if (expanded && !ready && rowText.detail != null) {
            // The detail card appears only when this row is expanded, not ready and has detail
            // text. A stale expanded id left on a now-ready exit therefore shows nothing. Tapping
            // the card sends null to collapse the detail.
            TvFocusCard(
                onClick = { onToggleOffline(null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .testTag("tv.mesh.myExits.${member.memberId}.offlineDetail"),
            ) {
                // `exitDetailText` builds the offline explanation from the row text and the
                // member's name.
                Text(
                    exitDetailText(rowText, member.name),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
