/*
 * Renders one lazy-list row from a list and an index: it reads the Grant at that index, lays out
 * its name and end-date text on the left and a leave button on the right. Clicking the button
 * passes that same Grant back through onLeave, and the composable changes no state itself.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * One entry in the **Shared with me** tab. Shows
 * the location name + validity end date and a leave action.
 * `testTag="mesh.sharing.sharedWithMe.${grantId}"` with a nested
 * `leave` button.
 */
@Composable
fun LazyItemScope.SharedWithMeTabItem(
    items: List<Grant>,
    index: Int,
    onLeave: (Grant) -> Unit,
) {
    // Throws IndexOutOfBoundsException when index is outside items, so callers must pass an index
    // from the same list.
    val grant = items[index]
    // fillMaxWidth with SpaceBetween pushes the text column to the start and the button to the
    // end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("mesh.sharing.sharedWithMe.${grant.grantId}"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // exitName wins; label is shown only when exitName is null.
            Text(
                text = grant.exitName ?: grant.label,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null endsAt selects the no-end-date string; otherwise the short-formatted date is
            // inserted into the until-date string.
            val ends = grant.endsAt
            Text(
                text = ends?.let {
                    stringResource(
                        R.string.mesh_locations_untilDate,
                        formatShortDate(it),
                    )
                } ?: stringResource(R.string.mesh_locations_noEndDate),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button tag is the row tag plus ".leave", so each grant's button can be found on its
        // own.
        TextButton(
            onClick = { onLeave(grant) },
            modifier = Modifier.testTag("mesh.sharing.sharedWithMe.${grant.grantId}.leave"),
        ) {
            Text(stringResource(R.string.mesh_devices_removeFromMyList))
        }
    }
}
