/*
 * Renders the TV location picker in Compose. TvLocationsScreen gets a LocationsViewModel and a
 * MeshViewModel, collects their state flows, and forwards resume and pause events to the locations
 * view model. It also sends that view model's restart-connect requests through a connect gate to
 * the app router. Catalog rows from the UI state are grouped by continent and drawn as
 * TvLocationCard items after the smart card and the mesh sections, and each card asks
 * TvLocationTrailing for its right-hand status. Location and refresh taps go back to the locations
 * view model and exit taps to the mesh view model; when the gate has an overlay, the overlay
 * replaces the whole screen.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.DisposableEffect
import com.seldafen.app.AppGraph
import com.seldafen.app.R
import com.seldafen.app.connect.rememberConnectGate
import com.seldafen.app.locations.LocationsGrouping
import com.seldafen.app.locations.LocationsViewModel
import com.seldafen.app.locations.SMART_LOCATION
import com.seldafen.app.locations.countryFlag
import com.seldafen.app.locations.isLocked
import com.seldafen.app.locations.isUnreachable
import com.seldafen.app.locations.rowSubtitle
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.tv.tvMeshLocationsSections
import com.seldafen.app.shell.Action
import com.seldafen.app.tv.ComposableSingletonsTvLocationsScreenKt.TvLocationsFooter
import com.seldafen.app.tv.ComposableSingletonsTvLocationsScreenKt.tvCatalogUnsignedBannerContent
import com.seldafen.app.tv.ComposableSingletonsTvLocationsScreenKt.tvLocationsRetryContent
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * TV locations list: the smart location card, the mesh sections, then the
 * catalog locations grouped by continent, with a refresh row and
 * loading / load-failed / refreshing messages.
 */
@Composable
fun TvLocationsScreen(
    graph: AppGraph,
    onUpsell: (CatalogLocation) -> Unit,
) {
    // Read here so the factory below can hand the application context, not this context, to the
    // view model.
    val context = LocalContext.current
    // The factory runs only when the current ViewModelStore has no LocationsViewModel yet, so an
    // existing instance keeps the graph and onUpsell it was built with. The application context is
    // passed because the view model can outlive the activity.
    val viewModel: LocationsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                LocationsViewModel(
                    graph = graph,
                    context = context.applicationContext,
                    onUpsell = onUpsell,
                )
            }
        },
    )
    // Both flows are collected only while the lifecycle is at least STARTED; isRefreshing drives
    // both the spinner in the refresh row and the text at the bottom.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()

    val meshViewModel: MeshViewModel = viewModel(
        factory = viewModelFactory {
            initializer { MeshViewModel() }
        },
    )
    // Mesh state feeds only the mesh sections; the locations state never reads it.
    val meshState by meshViewModel.uiState.collectAsStateWithLifecycle()
    // Which offline mesh section is expanded, or null for none; it is held with remember, so it
    // resets on configuration change.
    var selectedSection by remember { mutableStateOf<String?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: if it changes, the old observer is removed before a new one is added, so
    // each lifecycle event reaches the view model once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Created before the early return below so the gate keeps its state across the compositions
    // where its overlay is shown.
    val restartConnect = rememberConnectGate()

    // Restart requests from the view model go through the connect gate for as
    // long as this screen is composed.
    LaunchedEffect(viewModel) {
        // The effect restarts only if the view model instance changes; each emitted location
        // becomes an Action.Connect performed on the router once the gate lets it through.
        viewModel.restartConnectRequests.collect { selected ->
            restartConnect.request { graph.router.perform(Action.Connect(selected)) }
        }
    }

    // While the gate has an overlay, only the overlay is drawn and the list is skipped. The return
    // sits after the effects above so the observer and collector stay active meanwhile.
    restartConnect.overlay?.let { overlay -> overlay(); return }

    Column(modifier = Modifier.fillMaxSize()) {
        // The unsigned-catalog banner sits above the refresh row in every state, including loading
        // and failure.
        if (state.catalogUnsigned) {
            TvCatalogUnsignedBanner()
        }
        TvLocationsRefreshRow(refreshing = isRefreshing, onRefresh = viewModel::onRefresh)
        // Branch order matters: an empty catalog reads as loading until hasLoadedOnce is set, and
        // as a failure with retry after that. For example, empty with hasLoadedOnce false shows
        // the loading text, and empty with it true shows load-failed.
        when {
            state.catalogIsEmpty && !state.hasLoadedOnce -> {
                // weight(1f) gives the message the space between the refresh row and the optional
                // refreshing text.
                Box(modifier = Modifier.weight(1f)) {
                    TvLocationsMessage(text = stringResource(R.string.tv_locations_loading))
                }
            }
            state.catalogIsEmpty -> {
                Box(modifier = Modifier.weight(1f)) {
                    TvLocationsMessage(
                        text = stringResource(R.string.tv_locations_load_failed),
                        onRetry = viewModel::onRefresh,
                    )
                }
            }
            else -> {
                // Regrouped only when the rows value changes by equality, not on every
                // recomposition.
                val sections = remember(state.rows) {
                    LocationsGrouping.byContinent(state.rows)
                }
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // LazyColumn keys must be unique across the whole list, so this fixed key must
                    // not be reused by any other item.
                    item(key = "loc:smart") {
                        // Marked current only when currentLocationId equals the string smart;
                        // tapping sends SMART_LOCATION down the same onTapLocation path as catalog
                        // rows.
                        TvSmartLocationCard(
                            isCurrent = "smart" == state.currentLocationId,
                            onClick = { viewModel.onTapLocation(SMART_LOCATION) },
                        )
                    }
                    // Mesh sections come before the catalog.
                    tvMeshLocationsSections(
                        state = meshState,
                        expandedOffline = selectedSection,
                        onToggleOffline = { selectedSection = it },
                        onTapExit = { server -> meshViewModel.useExit(server.memberId) },
                        onTapSharedExit = { exit -> meshViewModel.useSharedExit(exit.grantId) },
                    )
                    // Each continent adds a header item and then its rows. The prefix keeps a
                    // continent key from matching a location id, but location ids still must be
                    // unique across all continents because LazyColumn rejects duplicate keys.
                    sections.forEach { (continent, rows) ->
                        item(key = "continent:$continent") {
                            Text(
                                text = continent,
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                            )
                        }
                        items(rows, key = { it.id }) { location ->
                            val unreachable = state.isUnreachable(location)
                            TvLocationCard(
                                location = location,
                                locked = state.isLocked(location),
                                isCurrent = location.id == state.currentLocationId,
                                unreachable = unreachable,
                                onClick = { viewModel.onTapLocation(location) },
                            )
                        }
                    }
                    // The footer has no key, so LazyColumn keys it by position.
                    item {
                        TvLocationsFooter()
                    }
                }
            }
        }
        // Shown below the list in addition to the spinner in the refresh row.
        if (isRefreshing) {
            Text(
                text = stringResource(R.string.tv_locations_refreshing),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 16.dp),
            )
        }
    }
}

/**
 * A full-width focusable card that calls onRefresh on click. It stays clickable while a refresh
 * runs, so repeated presses still reach the view model.
 */
@Composable
private fun TvLocationsRefreshRow(refreshing: Boolean, onRefresh: () -> Unit) {
    TvFocusCard(
        onClick = onRefresh,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 4.dp)
            .testTag("tv.locations.refresh"),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 14.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.tv_locations_refresh),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            if (refreshing) {
                CircularProgressIndicator(
                    // Spinner follows the card's current content colour.
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * An error-coloured banner used when the state flags the catalog as unsigned; its content comes
 * from tvCatalogUnsignedBannerContent.
 */
@Composable
private fun TvCatalogUnsignedBanner() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 4.dp)
            .testTag("tv.locations.catalogUnsigned"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        tvCatalogUnsignedBannerContent()
    }
}

/**
 * A centred message that fills its parent; a retry card appears only when onRetry is given, as in
 * the load-failed branch but not the loading one.
 */
@Composable
private fun TvLocationsMessage(text: String, onRetry: (() -> Unit)? = null) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = text, style = MaterialTheme.typography.titleMedium)
            if (onRetry != null) {
                Spacer(Modifier.height(16.dp))
                TvFocusCard(onClick = onRetry, modifier = Modifier.testTag("tv.locations.retry")) {
                    tvLocationsRetryContent()
                }
            }
        }
    }
}

/**
 * A focusable row for one catalog location: flag, city label, subtitle from rowSubtitle, then a
 * trailing status. locked, isCurrent and unreachable come from the caller and affect only what is
 * shown; the click always goes to onClick.
 */
@Composable
fun TvLocationCard(
    location: CatalogLocation,
    locked: Boolean,
    isCurrent: Boolean,
    unreachable: Boolean = false,
    onClick: () -> Unit,
) {
    // Falls back to the id when the city is empty, so a city of "" with id x shows x.
    val cityLabel = location.city.ifEmpty { location.id }
    val subtitle = rowSubtitle(location, locked, unreachable)
    // Descendants are merged and the description is set to the label and subtitle joined by a
    // period, so the row reads as one element.
    TvFocusCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = "$cityLabel. $subtitle" }
            .testTag("tv.locations.row.${location.id}"),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 18.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cleared from accessibility so the flag does not add to the merged description.
            Text(
                text = location.country.countryFlag,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.clearAndSetSemantics { },
            )
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = cityLabel, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TvLocationTrailing(
                location = location,
                locked = locked,
                isCurrent = isCurrent,
                unreachable = unreachable,
            )
        }
    }
}

/**
 * Shows at most one element, by precedence: unavailable when the location is not live or is
 * unreachable, then locked, then current. For example, a locked, current but unreachable row shows
 * only the unavailable label, and a live, unlocked, non-current row shows nothing.
 */
@Composable
private fun TvLocationTrailing(
    location: CatalogLocation,
    locked: Boolean,
    isCurrent: Boolean,
    unreachable: Boolean,
) {
    when {
        !location.isLive || unreachable -> Text(
            text = stringResource(R.string.tv_locations_unavailable),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("tv.locations.row.${location.id}.unavailable"),
        )
        // The lock glyph and premium label are tagged together as one row, so tests find them
        // under a single tag.
        locked -> Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.testTag("tv.locations.row.${location.id}.lock"),
        ) {
            Text(
                text = LOCK_GLYPH,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.tv_locations_premium),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        isCurrent -> Text(
            text = "✓",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("tv.locations.row.${location.id}.current"),
        )
    }
}

/**
 * Smart location card: title and detail text, with a check mark when the
 * smart location is the current one.
 */
@Composable
fun TvSmartLocationCard(
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    val title = stringResource(R.string.locations_smart_title)
    val subtitle = stringResource(R.string.locations_smart_detail)
    // Uses the same merged description pattern as TvLocationCard, built from the two string
    // resources.
    TvFocusCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = "$title. $subtitle"
            }
            .testTag("tv.locations.row.smart"),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 18.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Unlike catalog rows, the smart card has no locked or unavailable state; only the
            // current mark can appear.
            if (isCurrent) {
                Text(
                    text = "✓",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.testTag("tv.locations.row.smart.current"),
                )
            }
        }
    }
}

/**
 * Shown before the premium label on locked rows.
 */
private const val LOCK_GLYPH = "\uD83D\uDD12"
