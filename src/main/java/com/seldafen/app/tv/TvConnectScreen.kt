package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.AppGraph
import com.seldafen.app.R
import com.seldafen.app.connect.rememberConnectGate
import com.seldafen.app.connect.ConnectViewModel
import com.seldafen.app.connect.ReconnectAccentCard
import com.seldafen.app.connect.RouteLineForSession
import com.seldafen.app.design.ConnectRing
import com.seldafen.app.design.Kind
import com.seldafen.app.design.rememberReduceMotion
import com.seldafen.app.design.StateSignal
import com.seldafen.app.design.TvRingSpec
import com.seldafen.app.design.tvRingFocusHalo
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.delay

/**
 * Android TV connection hub.
 *
 * Shows the reused [ConnectRing] state indicator, the friendly state word, optional
 * server / allowance / refusal lines and a single Details card. It renders from the
 * same [ConnectViewModel] as the phone. The toggle lives on the ring (D-pad OK), so
 * there is no separate TV toggle button.
 *
 * An outline tracks the ring's focus via [Modifier.tvRingFocusHalo] so the focused
 * target is visible while navigating with the D-pad.
 */
@Composable
fun TvConnectScreen(
    graph: AppGraph,
    onOpenDetail: () -> Unit,
    onOpenLocations: () -> Unit = {},
) {
    // The factory runs only when no ConnectViewModel is stored for this owner yet.
    val model = viewModel<ConnectViewModel> {
        ConnectViewModel(graph, graph.realMoneyCodeRouter())
    }
    // Lifecycle-aware collection: collection stops when the screen's lifecycle drops below
    // STARTED and resumes when it returns.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // These are collected even while the route line is hidden, so they are current as soon as the
    // connection comes up.
    val route by model.route.collectAsStateWithLifecycle()
    val routeCode by model.routeCode.collectAsStateWithLifecycle()
    // Open Location when the VM's public [ConnectViewModel.openLocations] SharedFlow emits.
    LaunchedEffect(model) { model.openLocations.collect { onOpenLocations() } }
    // Clear the surfaced refusal notice when the user leaves the screen, so it never reappears
    // on a later return to Connect.
    DisposableEffect(Unit) { onDispose { model.clearSwitchRefusedNotice() } }
    // Connect gate: while it shows its overlay, that overlay replaces the screen.
    val gate = rememberConnectGate()
    // Returning here skips the rest of the screen while the gate's overlay shows. The effects
    // registered above stay active, but the state remembered and the ticker launched below are
    // dropped and start fresh once the overlay is gone.
    gate.overlay?.let { it(); return }
    // Reduce Motion: sourced once here and passed explicitly to the animated parts.
    val reduceMotion by rememberReduceMotion()
    // hasFocus is also true while a child of the ring's Box holds focus, so the halo stays on in
    // that case too.
    val ringFocused = remember { mutableStateOf(false) }

    // Elapsed is derived from the persisted connect-start timestamp and the current time, ticked
    // at 1Hz. nowEpochSeconds is tick-driven (not derived per render) because the elapsed label
    // must advance while composition is idle; the tick is started once via LaunchedEffect(Unit).
    val nowEpochSeconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so recomposition never restarts the loop. It is cancelled when the screen
    // leaves composition. The first update lands one second after start; until then the value set
    // in remember is shown.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowEpochSeconds.longValue = System.currentTimeMillis() / 1000
        }
    }
    // A null value means no elapsed text is passed to the tile decision.
    val connectedSinceEpochSeconds by graph.connectedSinceEpochSeconds
        .collectAsStateWithLifecycle()
    val handshakeElapsedSeconds = connectedSinceEpochSeconds?.let {
        // Negative differences, where the start timestamp is ahead of the ticked clock, show as
        // 0:00 instead of a negative time. A null start gives no elapsed text at all.
        formatElapsed((nowEpochSeconds.longValue - it).coerceAtLeast(0L))
    }
    val tile = TvConnectLine.decide(
        uiState.tileKind,
        handshakeElapsedSeconds,
        uiState.entitled,
    )

    // TV layout scale, derived from the available height: the ring diameter is the height minus
    // 250.dp, clamped between 200.dp and the design diameter, and the ring's stroke widths scale
    // by the same factor f (exactly 1 at the design diameter).
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // coerceIn requires TvRingSpec.diameter to be at least 200.dp, or it throws. Example: a
        // 400.dp height gives 150.dp, raised to 200.dp; a very tall screen is capped at the design
        // diameter.
        val ringDiameter = (maxHeight - 250.dp).coerceIn(200.dp, TvRingSpec.diameter)
        // Dp divided by Dp gives a plain Float. A ring at half the design diameter gets half-width
        // strokes.
        val f = ringDiameter / TvRingSpec.diameter

        // verticalScroll is the safety valve once even the minimum ring plus the Details card
        // exceed a very short height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reconnect-due banner, stacked above the state word on this TV surface; rendered only
            // while the pending count is non-zero.
            ReconnectAccentCard(
                present = uiState.pendingReconnectCount > 0,
                pendingCount = uiState.pendingReconnectCount,
                reduceMotion = reduceMotion,
                onTap = model::onReconnectTap,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
            )
            // Friendly state word — the screen's primary label.
            Text(
                text = uiState.stateWord,
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("tv.connect.stateWord"),
            )

            // Connected server, only rendered while a server name is known.
            uiState.locationSubtitle?.let { server ->
                Text(
                    text = server,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("tv.connect.locationSubtitle"),
                )
            }

            // The route line, shown only while the connection is up.
            if (uiState.displayedConnection.isUp) {
                RouteLineForSession(
                    line = route,
                    exitId = uiState.selectedLocationId,
                    exitName = uiState.locationSubtitle,
                    tag = "tv.connect.routeLine",
                    reasonCode = routeCode,
                )
            }

            // Free-tier traffic allowance line; absent when the state carries none.
            uiState.allowanceLine?.let { line ->
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("tv.connect.allowanceLine"),
                )
            }

            // Notice surfaced when a switch to another location was refused.
            uiState.switchRefusedNotice?.let { notice ->
                Text(
                    text = notice,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("tv.connect.switchRefusedNotice"),
                )
            }

            Spacer(Modifier.height(32.dp))

            // The connect ring — the focus target, with an outline keyed off its focus.
            Box(
                modifier = Modifier
                    .onFocusChanged { ringFocused.value = it.hasFocus }
                    .tvRingFocusHalo(
                        focused = ringFocused.value,
                        // Neutral accent, not state-colored.
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
            ) {
                // When no switch-specific accessible name is set, the state word doubles as the
                // ring's description.
                ConnectRing(
                    value = StateSignal.of(uiState.displayedConnection.toDesignKind()),
                    stateWord = uiState.switchAccessibleName ?: uiState.stateWord,
                    willDisconnectOnTap = uiState.willDisconnectOnTap,
                    // While the connection is up the tap goes straight to the view model;
                    // otherwise it is routed through the connect gate first.
                    onClick = {
                        if (uiState.displayedConnection.isUp) {
                            model.onRingTap()
                        } else {
                            // The ring tap reaches the view model only through the gate's
                            // callback.
                            gate.request { model.onRingTap() }
                        }
                    },
                    diameter = ringDiameter,
                    strokeWidth = TvRingSpec.lineWidth * f,
                    trackStrokeWidth = TvRingSpec.trackLineWidth * f,
                    dashScale = 6f,
                    reduceMotion = reduceMotion,
                )
            }

            Spacer(Modifier.height(32.dp))

            // Details (or "Connected · ELAPSED") — a single focusable card that opens the
            // Connection Detail route.
            TvConnectLineCard(content = tile, onClick = onOpenDetail)
        }
    }
}

/**
 * Map the displayed connection state to the design [Kind] the ring paints. Exhaustive over
 * [ConnectionState].
 */
private fun ConnectionState.toDesignKind(): Kind = when (this) {
    // Object states match by equality. The is-checks below ignore each state's payload. There is
    // no else branch, so a new ConnectionState subtype fails to compile until it is mapped here.
    ConnectionState.Idle -> Kind.Idle
    ConnectionState.Preparing -> Kind.Preparing
    ConnectionState.Authorizing -> Kind.Authorizing
    ConnectionState.Handshaking -> Kind.Handshaking
    ConnectionState.Connected -> Kind.Connected
    ConnectionState.Reasserting -> Kind.Reasserting
    is ConnectionState.Degraded -> Kind.Degraded
    is ConnectionState.Blocked -> Kind.Blocked
    is ConnectionState.Revoked -> Kind.Revoked
    is ConnectionState.Failed -> Kind.Failed
    ConnectionState.Stopping -> Kind.Stopping
}

/**
 * The Details / Connected card — one focusable [TvFocusCard] that runs [onClick] when selected.
 * Three tile shapes on one card:
 *  - **Details** (`primary` = "Details", no muted sub-line).
 *  - **Connected** (`primary` = the connected-elapsed text, muted sub = "Details").
 *  - A suggested action (`primary` = the action text, muted sub = "Details").
 */
@Composable
internal fun TvConnectLineCard(
    content: TvConnectLine.Content,
    onClick: () -> Unit,
) {
    val detailsLabel = stringResource(R.string.tv_connect_details)
    // Only Elapsed goes through a format string, with its text as the argument. The other shapes
    // use their text as-is.
    val (primary, muted) = when (content) {
        is TvConnectLine.Content.Elapsed ->
            stringResource(R.string.tv_connect_connected_elapsed, content.text) to
                detailsLabel
        is TvConnectLine.Content.SuggestedAction -> content.text to detailsLabel
        // Details is the only shape with no muted line, so the second Text is skipped for it.
        TvConnectLine.Content.Details -> detailsLabel to null
    }
    TvFocusCard(onClick = onClick, modifier = Modifier.testTag("tv.connect.line")) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                primary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            muted?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Hours appear only from one hour up, and minutes are unpadded below an hour. Examples: 65 becomes
 * "1:05", and 3725 becomes "1:02:05".
 */
private fun formatElapsed(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
