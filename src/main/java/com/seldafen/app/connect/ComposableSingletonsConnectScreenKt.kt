package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription

import com.seldafen.app.R

// Button labels and icons reused by ConnectScreen.
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsConnectScreenKt {
    /**
     * Unlike the button labels, this slot takes no RowScope receiver.
     */
    internal val quantumInfoIcon: @Composable () -> Unit = {
        // Resolved here because stringResource is composable and the semantics block is not.
        val title = stringResource(R.string.connect_quantum_info_action)
        Text(
            text = "ⓘ",
            modifier = Modifier.semantics(mergeDescendants = false) {
            // Screen readers announce this title instead of the bare glyph.
            contentDescription = title
            },
            style = MaterialTheme.typography.titleMedium,
        )
    }
    internal val upgradeLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_upgrade)) }
    internal val seePlansLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_plan)) }
    internal val openAccountLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_open_account)) }
    internal val useRecommendedLocationLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_report_use_smart)) }
    internal val chooseAnotherLocationLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Same label as the instance above, kept as its own instance.
     */
    internal val locationFixLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Repeats the label of the earlier account button.
     */
    internal val openAccountLabelAgain: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_open_account)) }
    internal val hardRestartLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_hard_restart)) }
    /**
     * Takes no receiver, so it fits icon slots that are not inside a row.
     */
    internal val moreMenuIcon: @Composable () -> Unit = {
        Text(text = "⋮", style = MaterialTheme.typography.titleLarge)
    }
}
