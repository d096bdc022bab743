/*
 * Adds the mesh part of the Locations lazy list and draws its rows. meshLocationsSections adds an
 * optional hint item, stops early while the mesh is syncing, then adds a header and one keyed row
 * per own exit and per shared grant. Each row asks state.carries for its exit's member id and
 * shows ActiveTick when it is true. Which offline row is expanded is held by the caller as one
 * nullable id, read through expandedOffline and changed through onToggleOffline, so at most one
 * own-exit row shows its detail at a time.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The Locations screen's mesh sections: the **Your devices** hint
 * (keyed `mesh:yourDevices`), then — unless the mesh is still syncing — the
 * user's own exits and the exits shared with the user.
 * Built on top of [MeshUiState]; rows the tunnel currently carries are marked
 * with a check.
 */
fun LazyListScope.meshLocationsSections(
  state: MeshUiState,
  expandedOffline: String?,
  onToggleOffline: (String?) -> Unit,
  onTapExit: (MeshMember) -> Unit,
  onTapSharedExit: (Grant) -> Unit,
  meshOffered: Boolean = false,
  sharingEnabled: Boolean = false,
  onOpenDevices: () -> Unit = {},
  onEnterShareCode: () -> Unit = {},
) {
  // The hint item is added whenever YourDevicesHint.of returns a hint, even while syncing, because
  // the sync check comes after it.
  YourDevicesHint.of(meshOffered, state)?.let { hint ->
    item(key = "mesh:yourDevices") { YourDevicesHintRow(hint, sharingEnabled, onOpenDevices, onEnterShareCode) }
  }
  // While syncing, only the hint is shown; the own and shared sections are left out entirely.
  if (state.syncState == SyncState.SYNCING) return
  if (state.myExits.isNotEmpty()) {
    item(key = "mesh:myExits:header") { MeshSectionHeader(stringResource(R.string.mesh_locations_myExits)) }
    // Keys carry a section prefix, so a memberId and a grantId with the same text do not clash;
    // two members with the same memberId would still give duplicate keys, which the lazy list
    // rejects. The remembered lambda keeps the same onClick instance until the callback or member
    // changes.
    items(state.myExits, key = { m -> "mesh:myExits:${m.memberId}" }) { member ->
      MyExitRow(member, expandedOffline == member.memberId, state.carries(member.memberId), onToggleOffline, remember(onTapExit, member) { { onTapExit(member) } })
    }
  }
  // An empty list adds neither the header nor any rows.
  if (state.sharedExits.isNotEmpty()) {
    item(key = "mesh:shared:header") { MeshSectionHeader(stringResource(R.string.mesh_locations_sharedWithMe)) }
    items(state.sharedExits, key = { g -> "mesh:shared:${g.grantId}" }) { grant ->
      SharedExitRow(grant, state.carries(grant.exitMemberId), remember(onTapSharedExit, grant) { { onTapSharedExit(grant) } })
    }
  }
}

@Composable
internal fun MeshSectionHeader(text: String) {
  Text(
    text,
    style = MaterialTheme.typography.titleSmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier = Modifier
      .padding(top = 16.dp, bottom = 4.dp),
  )
}

@Composable
private fun StatusDot(ready: Boolean) {
  // The 8dp dot uses the primary colour for a ready exit and onSurfaceVariant otherwise.
  Surface(
    modifier = Modifier.size(8.dp).clip(CircleShape),
    shape = CircleShape,
    color = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
  ) {}
}

@Composable
private fun MyExitRow(
  member: MeshMember,
  expanded: Boolean,
  active: Boolean,
  onToggleOffline: (String?) -> Unit,
  onClick: () -> Unit,
) {
  val ready = member.isReadyExit
  val text = exitRowText(member)
  val status = exitWordText(text)
  // The row's accessibility label joins the name and the status word, e.g. "Laptop, Offline".
  val ariaLabel = "${member.name}, $status"
  // A ready exit connects; an offline one with a detail toggles it open.
  val onRowClick = when {
    // A ready exit always connects on tap, even if it has a detail.
    ready -> onClick
    // Tapping an expanded row sends null to collapse it; tapping any other row sends its own id,
    // which replaces the caller's single expanded id. For example, with "a" expanded, tapping row
    // "b" sends "b" and "a" closes.
    text.detail != null -> remember(expanded, onToggleOffline, member) { { onToggleOffline(if (expanded) null else member.memberId) } }
    else -> remember { {} }
  }
  Column {
    Surface(
      onClick = onRowClick,
      modifier = Modifier
        .fillMaxWidth()
        .sizeIn(minHeight = 48.dp)
        .semantics(mergeDescendants = false) { contentDescription = ariaLabel }
        .testTag("mesh.myExits.${member.memberId}"),
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(member.kind.glyph, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(12.dp))
        Text(member.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        StatusDot(ready)
        Spacer(Modifier.width(6.dp))
        Text(status, style = MaterialTheme.typography.bodySmall)
        if (active) ActiveTick("mesh.myExits.${member.memberId}.current")
      }
    }
    // The ready check keeps a stale expanded id from showing detail once the exit is ready.
    if (expanded && !ready && text.detail != null) {
      Text(
        exitDetailText(text, member.name),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
          .padding(start = 44.dp, end = 12.dp, bottom = 8.dp)
          .testTag("mesh.myExits.${member.memberId}.offlineDetail"),
      )
    }
  }
}

@Composable
private fun SharedExitRow(
  grant: Grant,
  active: Boolean,
  onClick: () -> Unit,
) {
  // A grant with no exitName falls back to its label.
  val name = grant.exitName ?: grant.label
  // formatShortDate uses the device's default zone, so the shown day can differ by zone: endsAt 0
  // reads as Jan 1, 1970 in UTC but Dec 31, 1969 west of it. A null endsAt shows the no-end-date
  // text instead.
  val until = grant.endsAt?.let {
    stringResource(R.string.mesh_locations_untilDate, formatShortDate(it))
  } ?: stringResource(R.string.mesh_locations_noEndDate)
  // The label is rebuilt only when the name or the date text changes.
  val ariaLabel = remember(name, until) { "$name, $until" }
  Surface(
    onClick = onClick,
    modifier = Modifier
      .fillMaxWidth()
      .sizeIn(minHeight = 48.dp)
      .semantics(mergeDescendants = false) { contentDescription = ariaLabel }
      .testTag("mesh.shared.${grant.grantId}"),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp).fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Shared rows always show the computer glyph, whatever device the grant points at.
      Text(DeviceKind.COMPUTER.glyph, style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.width(12.dp))
      Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
      Text(
        until,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      if (active) ActiveTick("mesh.shared.${grant.grantId}.current")
    }
  }
}

@Composable
private fun ActiveTick(tag: String) {
  // The tick's test tag is the row's tag plus ".current", so tests can find the carried row.
  Text(
    "✓",
    style = MaterialTheme.typography.titleMedium,
    color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(start = 8.dp).testTag(tag),
  )
}

/** Format an epoch-seconds timestamp as a short local date, e.g. `Jan 1, 2026`. */
internal fun formatShortDate(epochSeconds: Long): String =
  Instant.ofEpochSecond(epochSeconds)
    .atZone(ZoneId.systemDefault())
    .toLocalDate()
    .format(
      DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM),
    )

/** The copy entry for [ReasonCode.CP_EXIT_OFFLINE]. */
internal val EXIT_OFFLINE_COPY: ReasonCopy.Entry
  get() = ReasonCopy.of(ReasonCode.CP_EXIT_OFFLINE)
