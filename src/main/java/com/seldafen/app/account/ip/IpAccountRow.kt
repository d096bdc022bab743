/*
 * Renders the compact IP card on the account screen. IpAccountRow collects the view model's ui
 * flow with lifecycle awareness, triggers one refresh, and hands the current view to
 * IpAccountRowContent. That function draws a titled card with an optional status line from
 * ipStatusLine and a button that calls onOpen. The stateless content function can be driven
 * directly with any IpViewOut.
 */
package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R

val ipTitleContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_title))
}

/**
 * Ip account row. Refreshes the view model once when first composed.
 */
@Composable
fun IpAccountRow(viewModel: IpViewModel, onOpen: () -> Unit) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Keyed on Unit, so refresh runs once per entry into composition, not on every recomposition
    // caused by new ui values.
    LaunchedEffect(Unit) { viewModel.refresh() }
    IpAccountRowContent(ui.view, onOpen)
}

/** Stateless render of the Account ip row (rendered filter + status line). */
@Composable
fun IpAccountRowContent(out: IpViewOut?, onOpen: () -> Unit) {
    // A null view and a view with show false both render nothing, so the card only appears once
    // the view model has a view that asks to be shown.
    val v = out ?: return
    if (!v.show) return

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp)
            .testTag("account.ip"),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(id = R.string.ip_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // Null for OFFER, in which case the card keeps just the title and the open button.
            val line = ipStatusLine(v)
            if (line != null) {
                Text(
                    line,
                    modifier = Modifier.padding(top = 4.dp).testTag("account.ip.status"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            TextButton(
                onClick = onOpen,
                modifier = Modifier.testTag("account.ip.open"),
            ) { Text(stringResource(id = R.string.ip_title)) }
        }
    }
}

// Maps the ip state to its status line.
// OFFER renders no status line.
@Composable
fun ipStatusLine(v: IpViewOut): String? = when (v.state) {
    IpState.OFFER -> null
    // SETUP and CODE_INVALID share the setup body text; the row does not tell them apart.
    IpState.SETUP, IpState.CODE_INVALID -> stringResource(id = R.string.ip_setup_body)
    // Dated states pass a missing timestamp on as 0L. ACTIVE, ENDING and LAPSED read endsAt, while
    // LIMIT reads nextNewAt.
    IpState.ACTIVE -> stringResource(id = R.string.ip_renews, ipDate(v.endsAt ?: 0L))
    IpState.ENDING -> stringResource(id = R.string.ip_ends, ipDate(v.endsAt ?: 0L))
    IpState.LAPSED -> stringResource(id = R.string.ip_lapsed, ipDate(v.endsAt ?: 0L))
    IpState.NEEDS_PREMIUM -> stringResource(id = R.string.ip_needs_premium)
    IpState.LIMIT -> stringResource(id = R.string.ip_limit, ipDate(v.nextNewAt ?: 0L))
    IpState.NEEDS_NEW -> stringResource(id = R.string.ip_needs_new)
    IpState.IN_USE -> stringResource(id = R.string.ip_in_use)
    IpState.UNAVAILABLE -> stringResource(id = R.string.ip_unavailable)
    IpState.WITHDRAWN -> stringResource(id = R.string.ip_withdrawn)
}
