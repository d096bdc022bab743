/*
 * Builds the TV detail screen for the current connection: a verdict on its health, actions that
 * depend on the fault, optional diagnostic evidence, and the live connection facts.
 * TvConnectionDetailScreen gathers state from HealthViewModel, the TunnelRuntime flows and the
 * AppGraph snapshot and entitlement flows. Two effects look up the exit location's catalog row and
 * an alternative location in the background. It then lays everything out top to bottom in one
 * LazyColumn. When the connect gate has an overlay, that overlay is the only thing drawn. Every
 * reconnect action runs inside gate.request before calling graph.router.perform. The smaller
 * composables draw single cards or rows, and the private formatters turn nullable values into
 * display text, using "—" when a value is unknown.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.AppGraph
import com.seldafen.app.R
import com.seldafen.app.connect.BackupRoutePresenter
import com.seldafen.app.connect.D1_MONEY_CODES
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.connect.rememberConnectGate
import com.seldafen.app.design.Owl
import com.seldafen.app.design.OwlExpression
import com.seldafen.app.edition.Edition
import com.seldafen.app.health.HealthViewModel
import com.seldafen.app.l10n.L10n
import com.seldafen.app.locations.alternativeFor
import com.seldafen.app.locations.serverLoadBreakdown
import com.seldafen.app.locations.ServerLoadCopy
import com.seldafen.app.locations.smartSelectedLocation
import com.seldafen.app.paywall.formatResetInstant
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.update.TvUpdateNoticeHost
import com.seldafen.app.update.UpdateRequired
import com.seldafen.app.update.UpdateRequiredRendering
import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.PathType
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.liveRoute
import kotlinx.coroutines.launch

/**
 * TV connection detail: the fault verdict, the repair and reconnect
 * actions, optional diagnostic evidence and the live connection facts.
 */
@Composable
fun TvConnectionDetailScreen(
    graph: AppGraph,
    onReportProblem: () -> Unit,
    onOpenAccount: () -> Unit = {},
    onUpgrade: (ReasonCode) -> Unit = {},
    onOpenLocations: () -> Unit = {},
) {
    // The initializer lambda runs only when this owner has no HealthViewModel yet, so graph is
    // read just once, when the view model is first created.
    val vm: HealthViewModel = viewModel { HealthViewModel(graph) }
    val health by vm.uiState.collectAsStateWithLifecycle()
    // These three runtime flows are collected with lifecycle awareness, so a change in any of them
    // recomposes the screen and recomputes the route below.
    val sessionFacts by TunnelRuntime.sessionFacts.collectAsStateWithLifecycle()
    val liveRelay by TunnelRuntime.liveTwoHopRelay.collectAsStateWithLifecycle()
    val endpoint by TunnelRuntime.liveEndpoint.collectAsStateWithLifecycle()
    // Gives a nullable pair: its first value is the PathType used by the Routing line and its
    // second is the hop count. A null endpoint counts as not going through the CDN.
    val route = sessionFacts.liveRoute(liveRelay, endpoint?.cdn == true)
    val appSnapshot by graph.snapshot.collectAsStateWithLifecycle()
    // The backup-route card reads the entitlement flow.
    val entitlement by graph.entitlement.collectAsStateWithLifecycle()
    // Exit-node catalog row, looked up from the cached catalog by the
    // session's exit location id; null when there is no id or no match.
    val exitId = sessionFacts?.exitLocationId
    // Starts as null, so the Server load row reads "not published" until the lookup finishes.
    var exitLocation by remember { mutableStateOf<CatalogLocation?>(null) }
    val context = LocalContext.current
    // The effect is keyed on the exit id, so it restarts only when the id changes, and Compose
    // cancels any lookup still in progress.
    LaunchedEffect(exitId) {
        val id = sessionFacts?.exitLocationId
        exitLocation = if (id == null) {
            null
        } else {
            // When there is no cached catalog, or no row has this id, the result is null.
            TunnelCatalog.cached(context)
                ?.locations
                ?.firstOrNull { it.id == id }
        }
    }
    // Alternative location for a user-picked connection; re-computed
    // when the pick or the tier changes.
    val pickedId = appSnapshot.selectedLocation?.id
    val selectorTier = appSnapshot.tier
    // The producer restarts whenever the picked id or the tier changes, and the value falls back
    // to null at first composition.
    val alternative by produceState<CatalogLocation?>(
        initialValue = null,
        pickedId,
        selectorTier,
    ) {
        // With no pick the alternative is null, which hides the "connect to" card. A null tier is
        // treated as Tier.FREE.
        value = appSnapshot.selectedLocation?.id?.let { id ->
            alternativeFor(
                context.applicationContext,
                id,
                null,
                appSnapshot.tier ?: Tier.FREE,
            )
        }
    }
    // The gate wraps every connect action on this screen, and its overlay state decides whether
    // the rest of the screen is composed at all.
    val gate = rememberConnectGate()
    val scope = rememberCoroutineScope()
    // The overlay is read into a local before the call so the null check and the invocation use
    // the same value.
    val gateOverlay = gate.overlay
    if (gateOverlay != null) {
        // The connect gate's overlay replaces the whole screen.
        gateOverlay()
        // This early return happens before the LazyColumn is built, so while the overlay is
        // showing none of the detail content is composed.
        return
    }
    // Retry the picked location, or retry without one when none is picked.
    val onTryAgain: () -> Unit = {
        val failing = appSnapshot.selectedLocation
        if (failing != null) {
            // Retries run on the remembered scope, so they outlive the click but are cancelled
            // when this screen leaves composition.
            scope.launch { retryConnection(graph, failing, gate) }
        } else {
            // With no location picked, the retry path is the one that takes no location.
            scope.launch { retryWithoutLocation(graph, gate) }
        }
    }
    // The safe cast gives null for Checking, Healthy and Idle, and that null switches off every
    // section that only applies to a fault.
    val fault = health.tileKind as? RepairPresentation.TileKind.Fault
    // Smart routing is offered for the location-scoped code when there
    // is one, else for the fault's own code.
    val offerSmartRouting = fault != null && ReasonCopy.offersSmartRouting(
        appSnapshot.hopSetting,
        ReasonCopy.locationScopedCode(fault.entry, appSnapshot.connection.reason)
            ?: fault.entry.code,
    )
    // This one handler is shared by the standalone smart-routing card and the card inside the
    // location reconnect actions.
    val onUseSmartRouting: () -> Unit = {
        scope.launch { tvConnectionDetailSmartRouting(graph, onTryAgain) }
    }
    // Whether the fault's action renders as the update download QR.
    val showQr = fault != null && UpdateRequired.rendering(
        ReasonCopy.of(fault.entry.code).action,
        Edition.isDirect,
        true,
    ) == UpdateRequiredRendering.DOWNLOAD_QR
    // Backup-route card, only for the exhausted CDN allowance.
    val backupRoute = fault
        ?.takeIf {
            // Any other fault code gives a null backupRoute, which leaves the verdict overrides
            // null and the money action unhidden.
            it.entry.code == ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED
        }
        ?.let {
            // Only the entitlement and offersUpgrade inputs vary here. The result supplies the
            // card's reset time and its upgradeButton flag.
            BackupRoutePresenter.present(
                true,
                false,
                false,
                entitlement,
                appSnapshot.offersUpgrade,
            )
        }
    // stringResource can be called inside let because let is inline, so the call stays inside this
    // composable.
    val backupCardTitle = backupRoute?.let {
        stringResource(R.string.backup_card_title)
    }
    // The body with a date is used only when resetsAt is set. Otherwise the no-date text is used,
    // and the whole value is null when there is no backup route.
    val backupCardBody = backupRoute?.let { backup ->
        backup.resetsAt?.let {
            stringResource(
                R.string.backup_card_body,
                formatResetInstant(it),
            )
        } ?: stringResource(R.string.backup_card_bodyNoDate)
    }
    // The items below appear in a fixed order: update notice, brand, verdict, fault actions,
    // evidence, connection facts, server load, codes, then the report card.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            // TV overscan inset.
            .padding(horizontal = 48.dp),
        contentPadding = PaddingValues(vertical = 24.dp),
    ) {
        // The update notice always comes first. showQr tells it whether the fault's action is
        // rendered as a download QR.
        item {
            TvUpdateNoticeHost(showQr)
        }
        // The brand item sits between the update notice and the verdict.
        item { BrandMoment() }
        // Verdict copy; the backup-route card's title and body replace
        // the plain verdict when present.
        item {
            // Both overrides are null unless the backup-route card applies, and then VerdictLines
            // falls back to ReasonCopy text.
            VerdictLines(
                kind = health.tileKind,
                entitled = appSnapshot.entitled,
                titleOverride = backupCardTitle,
                bodyOverride = backupCardBody,
            )
        }
        // Adds extra space below the verdict only when a QR is being shown.
        if (showQr) {
            item { Spacer(Modifier.height(12.dp)) }
        }
        // Money-set fault action, unless the backup-route card hides
        // its upgrade button.
        val showMoneyAction = backupRoute?.upgradeButton != false
        // When there is no backup route, null != false is true, so the action shows. It is hidden
        // only when the backup route explicitly turns its upgrade button off.
        if (fault != null && fault.entry.code in D1_MONEY_CODES && showMoneyAction) {
            item {
                Spacer(Modifier.height(12.dp))
                // Passes the snapshot's entitlement fields as they are, and TvFaultAction chooses
                // between upgrade, plan and account.
                TvFaultAction(
                    code = fault.entry.code,
                    offersUpgrade = appSnapshot.offersUpgrade,
                    onOpenAccount = onOpenAccount,
                    onUpgrade = onUpgrade,
                    known = appSnapshot.entitlementKnown,
                    entitled = appSnapshot.entitled,
                    renewing = appSnapshot.renewing,
                )
            }
        }
        // Reconnect actions for location-scoped faults.
        val codeScoped = fault != null && ReasonCopy
            .locationScopedCode(fault.entry, appSnapshot.connection.reason) != null
        // Uses the same location-scoped lookup as offerSmartRouting, so the two cards stay
        // consistent about where smart routing appears.
        if (codeScoped) {
            item {
                Spacer(Modifier.height(12.dp))
                // offerSwitch is false when the health truth is null, which hides the
                // smart-automatic card.
                TvLocationFaultActions(
                    alt = alternative,
                    offerSwitch = appSnapshot.health.truth?.offerSwitch == true,
                    onConnectTo = { alt ->
                        gate.request {
                            // When the city is empty the id is used as the label, the same
                            // fallback the "connect to" button shows.
                            val location = SelectedLocation(
                                alt.id,
                                alt.city.ifEmpty { alt.id },
                            )
                            // This runs only inside the block handed to gate.request, never
                            // directly from the click.
                            graph.router.perform(
                                Action.Connect(location),
                            )
                        }
                    },
                    onUseSmart = {
                        gate.request {
                            // The connect target comes from smartSelectedLocation() rather than
                            // from a catalog row.
                            graph.router.perform(
                                Action.Connect(
                                    smartSelectedLocation(),
                                ),
                            )
                        }
                    },
                    offerSmartRouting = offerSmartRouting,
                    onUseSmartRouting = onUseSmartRouting,
                    onTryAgain = onTryAgain,
                    onChooseLocation = onOpenLocations,
                )
            }
        }
        // The standalone smart-routing card, unless the reconnect
        // actions above already carry it.
        if (offerSmartRouting && !codeScoped) {
            // Shown only when the reconnect actions are absent, so the smart-routing card (and its
            // test tag) never appears twice.
            item {
                Spacer(Modifier.height(12.dp))
                TvUseSmartRoutingCard(onClick = onUseSmartRouting)
            }
        }
        // Evidence section, only when the client can name the failing layer.
        health.evidence?.let { evidence ->
            item { DetailSectionTitle(text = "Evidence") }
            // Both evidence lines show the evidence strings exactly as they are.
            item {
                DetailLine(
                    label = stringResource(R.string.tv_connect_detail_where),
                    value = evidence.layer,
                )
            }
            item {
                DetailLine(
                    label = stringResource(R.string.tv_connect_detail_how_sure),
                    value = evidence.confidence,
                )
            }
            // The Notes heading and rows appear only when there is at least one note. The rows
            // have no key, so they are tracked by position.
            if (evidence.notes.isNotEmpty()) {
                item { DetailSectionTitle(text = "Notes") }
                items(evidence.notes) { NoteRow(it) }
            }
        }
        // The Connection section is always present, even when idle, and each unknown value shows
        // "—".
        item { DetailSectionTitle(text = "Connection") }
        item {
            // Shows the exit label from the health state exactly as it is.
            DetailLine(
                label = stringResource(R.string.tv_connect_detail_exit),
                value = health.exitLabel,
            )
        }
        item {
            // For example, 3725 seconds shows as "1:02:05" and 125 seconds as "2:05".
            DetailLine(
                label = stringResource(R.string.tv_connect_detail_uptime),
                value = connectedForLabel(health.connectedForSeconds),
            )
        }
        // Hop count of the live route, "—" while unknown.
        item {
            DetailLine(
                label = stringResource(R.string.tv_connect_detail_hops),
                value = route?.second?.toString() ?: "\u2014",
            )
        }
        // A null route gives a null PathType, which routingLabel shows as "—".
        item {
            DetailLine(
                label = stringResource(R.string.tv_connect_detail_routing),
                value = routingLabel(route?.first),
            )
        }
        // A null exitLocation, whether from no id, no cache or no match, shows the not-published
        // text and no breakdown.
        item { ServerLoadSection(location = exitLocation) }
        if (health.otherCodes.isNotEmpty()) {
            item { DetailSectionTitle(text = "Other codes") }
            // Keys must be unique within the LazyColumn, so two entries with the same code id are
            // not allowed here.
            items(health.otherCodes, key = { it.code.id }) {
                OtherCodeRow(it, appSnapshot)
            }
        }
        if (health.recentlySeen.isNotEmpty()) {
            item { DetailSectionTitle(text = "Recently seen") }
            // Keyed by id with the same uniqueness rule, which lets rows keep their state when the
            // list changes.
            items(health.recentlySeen, key = { it.id }) {
                RecentlySeenRow(it, appSnapshot)
            }
        }
        // Extra space sets the report card apart from the facts above it.
        item { Spacer(Modifier.height(24.dp)) }
        item {
            // Clicking only calls onReportProblem, and the label comes from
            // R.string.tv_connect_report_problem.
            TvFocusCard(
                onClick = onReportProblem,
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.reportProblem"),
            ) {
                Text(
                    text = stringResource(R.string.tv_connect_report_problem),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Section heading in the small title style, drawn in onSurfaceVariant so it stands apart from the
 * values.
 */
@Composable
private fun DetailSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The "Use Smart Routing" action card. */
@Composable
fun TvUseSmartRoutingCard(onClick: () -> Unit) {
    // The test tag is fixed, and the detail screen shows at most one copy of this card.
    TvFocusCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 48.dp)
            .testTag("tv.connect.detail.useSmartRouting"),
    ) {
        Text(
            text = stringResource(R.string.connect_report_use_smart_routing),
            modifier = Modifier.padding(16.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Location-scoped reconnect actions: connect to the alternative (only
 * when there is one), the optional smart and smart-routing cards, then
 * Try again and Choose a location.
 */
@Composable
fun TvLocationFaultActions(
    alt: CatalogLocation?,
    offerSwitch: Boolean = false,
    onConnectTo: (CatalogLocation) -> Unit,
    onUseSmart: () -> Unit = {},
    offerSmartRouting: Boolean = false,
    onUseSmartRouting: () -> Unit = {},
    onTryAgain: () -> Unit,
    onChooseLocation: () -> Unit,
) {
    // The optional cards come before Try again and Choose a location, and each card that is shown
    // is followed by an 8 dp gap.
    Column {
        if (alt != null) {
            // Clicking passes the alt value captured in this composition to onConnectTo.
            TvFocusCard(
                onClick = { onConnectTo(alt) },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.connectToAlt"),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Uses the same city-or-id fallback as the SelectedLocation built in
                    // onConnectTo.
                    Text(
                        text = stringResource(
                            R.string.tv_connect_connect_to,
                            alt.city.ifEmpty { alt.id },
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Driven by the caller's offerSwitch, independent of whether an alternative exists.
        if (offerSwitch) {
            TvFocusCard(
                onClick = onUseSmart,
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.useSmart"),
            ) {
                // A literal label, unlike the neighbouring cards, which take theirs from
                // string resources.
                Text(
                    text = "Use smart automatic",
                    modifier = Modifier.padding(16.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        // Reuses the standalone card so both places share the same text and test tag.
        if (offerSmartRouting) {
            TvUseSmartRoutingCard(onClick = onUseSmartRouting)
            Spacer(Modifier.height(8.dp))
        }
        // Try again and Choose a location are always shown, whatever the optional cards are.
        TvFocusCard(
            onClick = onTryAgain,
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp)
                .testTag("tv.connect.detail.tryAgain"),
        ) {
            Text(
                text = stringResource(R.string.tv_connect_try_again),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Hands control to the caller's location picker.
        TvFocusCard(
            onClick = onChooseLocation,
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp)
                .testTag("tv.connect.detail.chooseLocation"),
        ) {
            Text(
                text = stringResource(R.string.tv_connect_choose_location),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * The verdict's title and detail line for the current tile kind; for a
 * fault, the overrides win over the ReasonCopy title and detail.
 */
@Composable
fun VerdictLines(
    kind: com.seldafen.core.state.RepairPresentation.TileKind,
    entitled: Boolean,
    titleOverride: String? = null,
    bodyOverride: String? = null,
) {
    // The when is an expression, so it must cover every TileKind. Each branch yields a title and
    // detail pair.
    val (title, detail) = when (kind) {
        // The Checking text is a fixed literal and does not depend on entitlement.
        com.seldafen.core.state.RepairPresentation.TileKind.Checking ->
            "Checking the connection" to
                "We haven't confirmed it's carrying traffic yet."
        is com.seldafen.core.state.RepairPresentation.TileKind.Fault -> {
            // The title is chosen in order: the caller's override, then ReasonCopy.titleOverride
            // for the code and entitlement, then the default fault title. The detail uses the body
            // override, or else ReasonCopy.detail.
            val code = kind.entry.code
            (
                titleOverride
                    ?: com.seldafen.app.connect.ReasonCopy
                        .titleOverride(code, entitled)
                    ?: stringResource(
                        R.string.tv_connect_fault_default_title,
                    )
            ) to (
                bodyOverride
                    ?: com.seldafen.app.connect.ReasonCopy.detail(
                        code,
                        entitled,
                    )
                )
        }
        // Healthy and Idle ignore the overrides and entitlement and use only string resources.
        com.seldafen.core.state.RepairPresentation.TileKind.Healthy ->
            stringResource(R.string.tv_connect_healthy_title) to stringResource(R.string.tv_connect_healthy_subtitle)
        com.seldafen.core.state.RepairPresentation.TileKind.Idle ->
            stringResource(R.string.tv_connect_idle_title) to stringResource(R.string.tv_connect_idle_subtitle)
    }
    // The title sits above the detail, and the detail is in a secondary colour.
    Column {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The money-set fault action: see plans, fix the plan, or open the
 * account, as ReasonCopy decides for the code and entitlement state.
 */
@Composable
fun TvFaultAction(
    code: com.seldafen.core.wire.ReasonCode,
    offersUpgrade: Boolean,
    onOpenAccount: () -> Unit,
    onUpgrade: (com.seldafen.core.wire.ReasonCode) -> Unit,
    known: Boolean = true,
    entitled: Boolean = false,
    renewing: Boolean = false,
) {
    // All the logic for choosing an action lives in ReasonCopy.actionFor, and this composable only
    // maps its result to a card.
    val action = com.seldafen.app.connect.ReasonCopy.actionFor(
        code,
        offersUpgrade,
        known,
        entitled,
        renewing,
    )
    // UPGRADE and PLAN both call onUpgrade with the code and differ only in label and test tag.
    // Every other action falls through to the account card.
    when (action) {
        ReasonAction.UPGRADE ->
            TvFocusCard(
                onClick = { onUpgrade(code) },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.seePlans"),
            ) {
                Text(
                    text = stringResource(R.string.reason_action_upgrade),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        // Same callback as UPGRADE, so the receiver tells the two apart by the code, not by the
        // card.
        ReasonAction.PLAN ->
            TvFocusCard(
                onClick = { onUpgrade(code) },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.fixPlan"),
            ) {
                Text(
                    text = stringResource(R.string.reason_action_plan),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        else ->
            TvFocusCard(
                onClick = onOpenAccount,
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .testTag("tv.connect.detail.openAccount"),
            ) {
                // This is the label for every action that is neither UPGRADE nor PLAN.
                Text(
                    text = stringResource(R.string.connect_open_account),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
    }
}

/** One label/value fact line. */
@Composable
internal fun DetailLine(
    label: String,
    value: String,
) {
    // The label's 140 dp minimum width lines up the values of consecutive rows unless a label is
    // longer.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Text(
            text = label,
            modifier = Modifier.sizeIn(minWidth = 140.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(text = value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The brand item: the mascot owl above the verdict. */
@Composable
private fun BrandMoment() {
    Owl(OwlExpression.Normal, Modifier.padding(vertical = 12.dp).size(56.dp))
}

/** One evidence note, shown as it is after a bullet. */
@Composable
private fun NoteRow(note: String) {
    DetailLine("•", note)
}

/** Another visible health entry: its code's detail copy after a bullet. */
@Composable
private fun OtherCodeRow(entry: HealthEntry, snapshot: AppSnapshot) {
    DetailLine("•", ReasonCopy.detail(entry.code, snapshot.entitled))
}

/** A recently seen reason code: its detail copy after a bullet. */
@Composable
private fun RecentlySeenRow(code: ReasonCode, snapshot: AppSnapshot) {
    DetailLine("•", ReasonCopy.detail(code, snapshot.entitled))
}

/**
 * Connected-for format: `h:mm:ss` with hours, `m:ss` under one hour,
 * "—" when unknown.
 */
private fun connectedForLabel(seconds: Long?): String {
    // A null seconds value means the uptime is unknown.
    if (seconds == null) return "\u2014"
    // Splits into whole hours, minutes within the hour and leftover seconds, so 3725 gives 1, 2
    // and 5.
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours are printed only when at least one hour has passed. Minutes and seconds are
    // zero-padded after the first field.
    return if (h > 0) {
        "%d:%02d:%02d".format(h, m, s)
    } else {
        "%d:%02d".format(m, s)
    }
}

/** The Routing line for the live path type, "—" when unknown. */
private fun routingLabel(pathType: PathType?): String =
    when (pathType) {
        // The function is not composable, so its text comes from L10n.str instead of
        // stringResource.
        null -> "\u2014"
        PathType.DIRECT -> L10n.str(R.string.tv_connect_routing_direct)
        PathType.TRANSIT -> L10n.str(R.string.tv_connect_routing_transit)
    }

/**
 * The Server load row, plus the per-segment breakdown and its footer
 * when the location publishes one.
 */
@Composable
fun ServerLoadSection(location: CatalogLocation?) {
    // The headline load row is always drawn, and the breakdown is added below it when one exists.
    Column {
        DetailLine(
            label = stringResource(R.string.health_facts_server_load),
            value = serverLoadLabel(location),
        )
        // A null location or a null breakdown leaves out the whole breakdown column, including its
        // footer.
        val rows = location?.let { serverLoadBreakdown(it) }
        if (rows != null) {
            Column(
                modifier = Modifier
                    .testTag(
                        "tv.connect.detail.serverLoad.breakdown",
                    ),
            ) {
                // Each breakdown row shows its label with its percent and a trailing % sign, for
                // example 40 becomes "40%".
                for (row in rows) {
                    DetailLine(
                        label = row.label,
                        value = "${row.percent}%",
                    )
                }
                // The footer comes after all the rows and appears only when a breakdown is
                // present.
                Text(
                    text = ServerLoadCopy.FOOTER,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme
                        .onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The location's published load, else the "not published" text. */
private fun serverLoadLabel(location: CatalogLocation?): String {
    // A null location and a null loadPercent both lead to the not-published text.
    val pct = location?.loadPercent
    return if (pct != null) {
        // The published percent fills the placeholder in the published-load string resource.
        L10n.str(
            R.string.tv_connect_load_published,
            pct,
        )
    } else {
        L10n.str(R.string.tv_connect_load_not_published)
    }
}
