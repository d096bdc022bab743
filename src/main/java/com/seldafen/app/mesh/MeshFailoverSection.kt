/*
 * Shows fixed up and down arrow glyphs in a row, hard-coded so no translation applies.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

@Composable
fun RowScope.upArrowText() = Text(text = "\u25B2")

@Composable
fun RowScope.downArrowText() = Text(text = "\u25BC")

/**
 * Failover section: a switch that turns failover on or off and, while it is
 * on, the exit servers listed in failover order with an edit mode to reorder
 * them.
 *
 * Nothing is shown when fewer than two exits exist. The order is kept as a
 * list of `member_id`s; names are presentation, looked up from `exits` and
 * falling back to the id. The new order is handed to `onReorder` when the
 * edit mode is left.
 */
@Composable
fun MeshFailoverSection(
    exits: List<MeshMember>,
    failoverOn: Boolean,
    onToggle: (Boolean) -> Unit,
    onReorder: (List<String>) -> Unit,
) {
    // With fewer than two exits there is nothing to fail over to.
    if (exits.size < 2) return

    var editing by remember { mutableStateOf(false) }
    // Keyed on exits, so a changed exit list (compared by equality) resets the draft order to the
    // exits' own order and drops unsaved moves; editing is not keyed and stays as it was.
    var order by remember(exits) { mutableStateOf(exits.map { it.memberId }) }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .testTag("mesh.failover.section"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Failover toggle row (accessible: Role.Switch + trailing Switch).
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = failoverOn,
                        role = Role.Switch,
                        onValueChange = onToggle,
                    ).testTag("mesh.failover.switch"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.mesh_failover_switch),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // onCheckedChange is null so the Switch does not handle clicks itself; the row's
            // toggleable takes them and gives a single Role.Switch node.
            Switch(
                checked = failoverOn,
                onCheckedChange = null,
                modifier = Modifier.testTag("mesh.failover.switch.control"),
            )
        }

        if (failoverOn) {
            // Failover order list; in edit mode each row gets up/down buttons
            // with a contentDescription, disabled at the ends of the list.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = stringResource(R.string.mesh_failover_order),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(
                    onClick = {
                        if (editing) {
                            // The draft order is reported only here, on Done; moves made before
                            // failover is switched off are never passed to onReorder.
                            onReorder(order)
                            editing = false
                        } else {
                            editing = true
                        }
                    },
                    modifier = Modifier.testTag("mesh.failover.edit"),
                ) {
                    Text(
                        text =
                            stringResource(
                                if (editing) {
                                    R.string.mesh_failover_done
                                } else {
                                    R.string.mesh_failover_edit
                                },
                            ),
                    )
                }
            }

            // With duplicate member ids, associateBy keeps the last exit, so both rows show that
            // exit's name.
            val byId = exits.associateBy { it.memberId }
            order.forEachIndexed { index, memberId ->
                val name = byId[memberId]?.name ?: memberId
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp)
                            .testTag("mesh.failover.order.$memberId"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Positions are shown from one, so index 0 reads "1.".
                    Text(text = "${index + 1}.", modifier = Modifier.padding(end = 8.dp))
                    Text(text = name, modifier = Modifier.weight(1f))
                    if (editing) {
                        // The name is part of each label so screen readers can tell apart the
                        // buttons on different rows.
                        val upLabel =
                            stringResource(
                                R.string.mesh_failover_moveUp,
                                name,
                            )
                        val downLabel =
                            stringResource(
                                R.string.mesh_failover_moveDown,
                                name,
                            )
                        // The enabled guards keep index - 1 and index + 1 inside the list; swapped
                        // has no bounds check of its own and would throw on an out-of-range index.
                        TextButton(
                            onClick = { order = order.swapped(index, index - 1) },
                            modifier =
                                Modifier.testTag("mesh.failover.order.$memberId.up")
                                    .semantics { contentDescription = upLabel },
                            enabled = index > 0,
                        ) { Text(text = "\u2191") }
                        TextButton(
                            onClick = { order = order.swapped(index, index + 1) },
                            modifier =
                                Modifier.testTag("mesh.failover.order.$memberId.down")
                                    .semantics { contentDescription = downLabel },
                            enabled = index < order.lastIndex,
                        ) { Text(text = "\u2193") }
                    }
                }
            }
        }
    }
}

/**
 * Returns a new list rather than changing the receiver, so assigning it to order is a real state
 * change. Example: [a, b, c].swapped(0, 1) gives [b, a, c]. Swapping an index with itself gives an
 * equal copy.
 */
private fun <T> List<T>.swapped(
    i: Int,
    j: Int,
): List<T> {
    val result = toMutableList()
    val tmp = result[i]
    result[i] = result[j]
    result[j] = tmp
    return result
}
