package com.seldafen.app.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.core.wire.RouteLine
import com.seldafen.tunnel.identity.TunnelCatalog

/**
 * The route under the server name on the home screen.
 *
 * The line is hidden entirely when there are fewer than two stops, because a single node is just a server name and says
 * nothing.
 *
 * @param stops the ordered hops to draw; derive them with [RouteLinePresenter.stops].
 * @param reach whether the reach-through flag is on (adds a small note below the line).
 * @param reasonCode why the route is this shape (e.g. `entry_blocked`); when [RouteLinePresenter.reasonRes] gives no
 *   string for it, no note is drawn.
 * @param tag the test tag on the line itself, distinct per surface so two mounted layouts never collide.
 */
@Composable
fun RouteLineRow(
    stops: List<RouteStop>,
    reach: Boolean,
    modifier: Modifier = Modifier,
    tag: String = "connect.routeLine",
    reasonCode: String? = null,
) {
    if (stops.size < 2) return

    // Resolved here, not inside the semantics block, because that block is not composable and
    // cannot call stringResource.
    val spoken = stringResource(R.string.connect_route_description, RouteLinePresenter.spoken(stops))

    Column(
        modifier = modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = RouteLinePresenter.text(stops),
            modifier =
                Modifier
                    .testTag(tag)
                    .clearAndSetSemantics { contentDescription = spoken },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Passes the number of links between stops, not the stop count: three stops give 2.
        RouteLinePresenter.reasonRes(reasonCode, stops.size - 1)?.let {
            Text(
                // Why the route has this shape, shown under the line.
                text = stringResource(it),
                modifier = Modifier.testTag("$tag.reason"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The reach note always comes after the reason note when both are shown.
        if (reach) {
            Text(
                text = stringResource(R.string.connect_route_reach_note),
                modifier = Modifier.testTag("$tag.reach"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The home screen's route line for the live session: resolves the exit hop's displayed country from the catalog cache and
 * draws [RouteLineRow], or nothing when there is no [line] or no [exitName].
 */
@Composable
fun RouteLineForSession(
    line: RouteLine?,
    exitId: String?,
    exitName: String?,
    modifier: Modifier = Modifier,
    tag: String = "connect.routeLine",
    reasonCode: String? = null,
) {
    if (line == null || exitName == null) return
    val context = LocalContext.current.applicationContext
    // The exit hop carries its country, looked up by exit id in the cached catalog.
    var exitCc by remember(exitId) { mutableStateOf("") }
    // The lookup runs after composition, so the first frame draws the exit stop with an empty
    // country. It stays empty when there is no cached catalog or no location matches exitId.
    LaunchedEffect(exitId) {
        exitCc = TunnelCatalog.cached(context)?.locations?.firstOrNull { it.id == exitId }?.country.orEmpty()
    }
    val stops = RouteLinePresenter.stops(line, RouteStop(exitCc, exitName))
    RouteLineRow(stops = stops, reach = line.reach, modifier = modifier, tag = tag, reasonCode = reasonCode)
}
