@file:JvmName("IpLocationRowKt")

package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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

/**
 * The identity token for a dedicated-location row, namespaced against shared location ids.
 */
fun ipChoiceId(pool: String): String = "ip:$pool"

/** True when [id] names a dedicated location rather than a shared one. */
fun isIpChoice(id: String): Boolean = id.startsWith("ip:")

/**
 * The dedicated-location row a snapshot should project, or null to leave the list
 * without one.
 *
 * A view that is hidden or in the [IpState.OFFER] state yields no row.
 */
fun ipLocationRow(ui: IpUi): IpLocationRowState? {
    val view = ui.view ?: return null
    // Without a pool there is no selection id to build, so no row is produced.
    val pool = ui.poolId ?: return null
    if (!view.show || view.state == IpState.OFFER) return null
    // A blank city counts as missing, so the title falls back to the generic one instead of an
    // empty city label.
    val city = ui.poolCity?.takeIf { it.isNotBlank() }
    return IpLocationRowState(pool = pool, city = city, view = view)
}

/**
 * The dedicated-location row.
 *
 * It shows the city (or the generic title) with the status line below it, and a checkmark
 * when [isCurrent] is set.
 */
@Composable
fun DedicatedLocationRow(
    row: IpLocationRowState,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    val title = row.city?.let { stringResource(R.string.ip_row_city, it) } ?: stringResource(R.string.ip_title)
    // Null when the view has no status line; the row then shows only the title, and the
    // description is the title alone.
    val status = ipStatusLine(row.view)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 48.dp)
            .semantics(mergeDescendants = true) {
                // The merged row reads the title and its status line as one description.
                contentDescription = listOfNotNull(title, status).joinToString(". ")
            }
            .testTag("locations.row.ip"),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(44.dp))
            // The weighted column takes the remaining width, which keeps the checkmark at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.bodyLarge)
                if (status != null) {
                    Text(
                        text = status,
                        modifier = Modifier.testTag("locations.row.ip.state"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Only the current selection shows the checkmark; its test tag lets tests check which
            // row is current.
            if (isCurrent) {
                Text(
                    text = "✓",
                    modifier = Modifier.testTag("locations.row.ip.current"),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
