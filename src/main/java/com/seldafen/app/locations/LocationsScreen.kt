/*
 * Builds the locations picker: it collects catalog, refresh, mesh and sharing state from flows,
 * forwards lifecycle resume and pause to the locations view model, and passes everything to a
 * stateless content composable. The content shows a search field, an optional unsigned-catalog
 * banner, and a pull-to-refresh area holding either an empty state or the list. The list is
 * ordered as the smart row, an optional dedicated row, the mesh sections, and then continent
 * headers with countries. A country with one city is a flat row, and a country with several cities
 * is a header that expands. Expansion and mesh selection are kept with plain remember inside the
 * list, so they reset whenever the list leaves composition, for example when the empty state
 * replaces it.
 */
package com.seldafen.app.locations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.account.ip.DedicatedLocationRow
import com.seldafen.app.account.ip.IpLocationRowState
import com.seldafen.app.mesh.Grant
import com.seldafen.app.mesh.MeshCapabilities
import com.seldafen.app.mesh.MeshMember
import com.seldafen.app.mesh.MeshUiState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.meshLocationsSections
import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.mesh.TunnelMesh

/**
 * Trailing marker drawn by LocationRow for locked locations; it is also tagged so tests can find
 * it.
 */
private const val LOCK_GLYPH = "\uD83D\uDD12"

/** Locations: smart row, dedicated IP, mesh sections, then the catalog grouped by continent and country. */
@Composable
fun LocationsScreen(
    viewModel: LocationsViewModel,
    onOpenDevices: () -> Unit = {},
    onEnterShareCode: () -> Unit = {},
    dedicated: IpLocationRowState? = null,
    onTapDedicated: (IpLocationRowState) -> Unit = {},
) {
    // Lifecycle-aware collection stops while the screen is below STARTED, so background updates do
    // not recompose it.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Refresh progress is a separate flow, so the pull indicator can change without the location
    // state changing.
    val refreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    // Mesh exits and shared exits come from their own view model.
    val meshViewModel: MeshViewModel = androidx.lifecycle.viewmodel.compose.viewModel { MeshViewModel() }
    // Mesh state is owned by its own view model, and this screen only adapts taps into that view
    // model's memberId and grantId calls.
    val meshState by meshViewModel.uiState.collectAsStateWithLifecycle()
    // Both flags are read from process-wide singletons rather than a view model and are passed
    // through to meshLocationsSections.
    val meshOffered by TunnelMesh.offered.collectAsStateWithLifecycle()
    val sharingEnabled by MeshCapabilities.sharingEnabled.collectAsStateWithLifecycle()
    // Keying the effect on the owner means a new owner disposes the old observer before
    // registering a fresh one.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer turns only resume and pause into view model calls, and every other lifecycle
    // event is ignored.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> Unit
            }
        }
        // LifecycleRegistry replays events up to the current state on addObserver, so an
        // already-resumed screen gets onResume immediately.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops onResume and onPause calls after the screen
        // leaves, and stops observers from stacking on recomposition with a new owner.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // LocationsContent takes only values and callbacks, so it can be driven directly (for example
    // in previews or tests) without either view model.
    LocationsContent(
        state = state,
        refreshing = refreshing,
        onQueryChange = viewModel::onQueryChange,
        onRefresh = viewModel::onRefresh,
        onTapLocation = viewModel::onTapLocation,
        meshState = meshState,
        onTapExit = { meshViewModel.useExit(it.memberId) },
        onTapSharedExit = { meshViewModel.useSharedExit(it.grantId) },
        meshOffered = meshOffered,
        sharingEnabled = sharingEnabled,
        onOpenDevices = onOpenDevices,
        onEnterShareCode = onEnterShareCode,
        dedicated = dedicated,
        onTapDedicated = onTapDedicated,
    )
}

/**
 * PullToRefreshBox is an experimental Material3 API and needs this opt-in to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationsContent(
    state: LocationsUiState,
    refreshing: Boolean,
    onQueryChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onTapLocation: (CatalogLocation) -> Unit,
    meshState: MeshUiState = MeshUiState.EMPTY,
    onTapExit: (MeshMember) -> Unit = {},
    onTapSharedExit: (Grant) -> Unit = {},
    meshOffered: Boolean = false,
    sharingEnabled: Boolean = false,
    onOpenDevices: () -> Unit = {},
    onEnterShareCode: () -> Unit = {},
    dedicated: IpLocationRowState? = null,
    onTapDedicated: (IpLocationRowState) -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The field shows state.query, so typed text appears only after onQueryChange updates the
        // view model and the new state flows back.
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .testTag("locations.search"),
            placeholder = { Text(stringResource(R.string.locations_search_placeholder)) },
            singleLine = true,
        )
        // The banner sits outside the refresh box, so it stays fixed above the list while the rows
        // scroll.
        if (state.catalogUnsigned) CatalogUnsignedBanner()

        // weight(1f) gives the refresh area all the height left under the search field and the
        // optional banner.
        Box(modifier = Modifier.weight(1f)) {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // With a developer mesh config active, mesh rows can render without
                // a catalog, so the empty state is skipped then.
                if (state.catalogIsEmpty && !TunnelMesh.devConfigActive) {
                    // Until the first load completes, the empty catalog reads as loading; after
                    // that the same empty catalog reads as a failure and offers a retry.
                    EmptyState(
                        loading = !state.hasLoadedOnce,
                        onRetry = onRefresh,
                    )
                } else {
                    // This branch also runs with an empty catalog while the developer mesh config
                    // is active; then only the smart, dedicated and mesh rows appear.
                    LocationsList(
                        state = state,
                        onTapLocation = onTapLocation,
                        meshState = meshState,
                        onTapExit = onTapExit,
                        onTapSharedExit = onTapSharedExit,
                        meshOffered = meshOffered,
                        sharingEnabled = sharingEnabled,
                        onOpenDevices = onOpenDevices,
                        onEnterShareCode = onEnterShareCode,
                        dedicated = dedicated,
                        onTapDedicated = onTapDedicated,
                    )
                }
            }
        }
    }
}

/** Makes the unsigned catalog visibly different from a live one. */
@Composable
private fun CatalogUnsignedBanner() {
    // Error-container colours set this banner apart from normal rows, and its headline comes from
    // the unsigned-catalog reason string.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .testTag("locations.catalogUnsigned"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            text = stringResource(R.string.reason_cp_catalog_unsigned_headline),
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 8.dp,
            ),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One loading flag picks both the title and the description strings, so the two texts always
 * describe the same state.
 */
@Composable
private fun EmptyState(loading: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(
                if (loading) {
                    R.string.locations_empty_loading_title
                } else {
                    R.string.locations_empty_failed_title
                }
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(
                if (loading) {
                    R.string.locations_empty_loading_description
                } else {
                    R.string.locations_empty_failed_description
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the failed state gets a retry button, and it calls the same refresh callback as
        // pulling down.
        if (!loading) {
            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp) // 48dp touch target
                    .testTag("locations.retry"),
            ) {
                Text(stringResource(R.string.locations_retry))
            }
        }
    }
}

@Composable
private fun LocationsList(
    state: LocationsUiState,
    onTapLocation: (CatalogLocation) -> Unit,
    meshState: MeshUiState,
    onTapExit: (MeshMember) -> Unit,
    onTapSharedExit: (Grant) -> Unit,
    meshOffered: Boolean,
    sharingEnabled: Boolean,
    onOpenDevices: () -> Unit,
    onEnterShareCode: () -> Unit,
    dedicated: IpLocationRowState?,
    onTapDedicated: (IpLocationRowState) -> Unit,
) {
    // The grouping is recomputed only when the rows change. Expansion state is
    // keyed by "Continent|Country"; a single-city country renders as a flat row.
    val groups = remember(state.rows) { LocationsGrouping.forPhone(state.rows) }
    // This set holds "Continent|Country" keys and starts empty, so every multi-city country begins
    // collapsed.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // Selection state for the mesh sections.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Every item key must be unique within this LazyColumn; the prefixes "loc:", "continent:" and
    // "country:" keep the kinds apart.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        // The smart row is always first and counts as current when currentLocationId is the
        // literal "smart"; a tap sends SMART_LOCATION.
        item(key = "loc:smart") {
            SmartLocationRow(
                isCurrent = "smart" == state.currentLocationId,
                onClick = { onTapLocation(SMART_LOCATION) },
            )
        }

        if (dedicated != null) {
            // The dedicated row uses the same "loc:" prefix as catalog rows, so its id has to
            // differ from every catalog id shown in the list.
            item(key = "loc:${dedicated.id}") {
                DedicatedLocationRow(
                    row = dedicated,
                    isCurrent = dedicated.id == state.currentLocationId,
                    onClick = { onTapDedicated(dedicated) },
                )
            }
        }

        // Mesh exit and shared-exit sections.
        meshLocationsSections(
            state = meshState,
            expandedOffline = selectedId,
            onToggleOffline = { selectedId = it },
            onTapExit = onTapExit,
            onTapSharedExit = onTapSharedExit,
            meshOffered = meshOffered,
            sharingEnabled = sharingEnabled,
            onOpenDevices = onOpenDevices, onEnterShareCode = onEnterShareCode,
        )

        // Each continent adds one header item followed by its countries, in the order
        // LocationsGrouping.forPhone returns them.
        groups.forEach { continent ->
            item(key = "continent:${continent.name}") {
                ContinentHeader(name = continent.name)
            }
            continent.countries.forEach { country ->
                val id = "${continent.name}|${country.name}"
                if (country.isFlat) {
                    // A single city renders as one flat row, without a country header.
                    val only = country.cities.single()
                    item(key = "loc:${only.id}") {
                        LocationRow(
                            location = only,
                            state = state,
                            onClick = { onTapLocation(only) },
                        )
                    }
                } else {
                    // Tapping the header toggles its key: starting from an empty set, one tap on
                    // "Europe|Germany" gives {"Europe|Germany"} and a second tap gives the empty
                    // set again.
                    item(key = "country:$id") {
                        CountryHeader(
                            name = country.name,
                            expanded = id in expanded,
                            onClick = {
                                expanded = if (id in expanded) expanded - id else expanded + id
                            },
                        )
                    }
                    // A collapsed country adds no city items at all, so its rows are left out of
                    // the list rather than just hidden.
                    if (id in expanded) {
                        items(
                            country.cities,
                            key = { "loc:${it.id}" },
                        ) { location ->
                            LocationRow(
                                location = location,
                                state = state,
                                indented = true,
                                onClick = { onTapLocation(location) },
                            )
                        }
                    }
                }
            }
        }

        // The trailing spacer has no key and gives the last row some room above the bottom edge.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Continent group header; not a selectable row.
@Composable
private fun ContinentHeader(name: String) {
    // Plain text with no click handler, so the header is neither focusable nor selectable.
    Text(
        text = name,
        modifier = Modifier.padding(
            top = 16.dp,
            bottom = 4.dp,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun CountryHeader(name: String, expanded: Boolean, onClick: () -> Unit) {
    // The whole row is the click target and is at least 48dp tall; the name takes the spare width
    // and pushes the arrow to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .sizeIn(minHeight = 48.dp), // 48dp touch target
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The arrow only reflects the expanded flag passed in, and the state itself lives in
        // LocationsList.
        Text(
            text = if (expanded) "▾" else "▸",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SmartLocationRow(isCurrent: Boolean, onClick: () -> Unit) {
    // Both strings are resolved once and used for the visible text and for the merged
    // accessibility description "title. detail".
    val title = stringResource(R.string.locations_smart_title)
    val detail = stringResource(R.string.locations_smart_detail)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 48.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$title. $detail" }
            .testTag("locations.row.smart"),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 32dp blank plus the 12dp gap copy LocationRow's flag-then-12dp layout, so the
            // smart row has a leading gap where city rows show a flag.
            Spacer(Modifier.width(32.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The check mark appears only for the current selection and has its own test tag.
            if (isCurrent) {
                Text(
                    text = "✓",
                    modifier = Modifier.testTag("locations.row.smart.current"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

@Composable
internal fun LocationRow(
    location: CatalogLocation,
    state: LocationsUiState,
    indented: Boolean = false,
    onClick: () -> Unit,
) {
    // A locked row is still enabled and tappable; only a location that is not live, or is
    // unreachable, is disabled.
    val locked = state.isLocked(location)
    val unreachable = state.isUnreachable(location)
    val enabled = location.isLive && !unreachable
    val isCurrent = location.id == state.currentLocationId
    // The subtitle is computed from the same locked and unreachable flags, so the text matches the
    // trailing marker and the dimming.
    val subtitle = rowSubtitle(location, locked, unreachable)
    // A city that is an empty string falls back to the location id, so the row and its description
    // never show a blank name.
    val displayName = location.city.ifEmpty { location.id }

    // When enabled is false the Surface ignores taps, so onClick only runs for live, reachable
    // locations.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (indented) 20.dp else 0.dp)
            .sizeIn(minHeight = 48.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$displayName. $subtitle" }
            .testTag("locations.row.${location.id}"),
        enabled = enabled,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.55f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is cleared from semantics so it adds nothing to the merged description.
            Text(
                text = location.country.countryFlag,
                modifier = Modifier.clearAndSetSemantics { },
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when {
                // The branches are checked in order: an unreachable row shows no marker, even if
                // it is current; a locked current row shows the lock and not the check; only an
                // unlocked, reachable current row shows the check.
                unreachable -> Unit

                locked -> Text(
                    text = LOCK_GLYPH,
                    modifier = Modifier.testTag("locations.row.${location.id}.lock"),
                    style = MaterialTheme.typography.titleMedium,
                )

                isCurrent -> Text(
                    text = "✓",
                    modifier = Modifier.testTag("locations.row.${location.id}.current"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
