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
    internal val `lambda$613152474`: @Composable () -> Unit = {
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
    internal val `lambda$-885204454`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_upgrade)) }
    internal val `lambda$-837404989`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_plan)) }
    internal val `lambda$209230307`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_open_account)) }
    internal val `lambda$-922627505`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_report_use_smart)) }
    internal val `lambda$124007791`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Same label as the instance above, kept as its own instance.
     */
    internal val `lambda$-491439609`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Repeats the label of the earlier account button.
     */
    internal val `lambda$1209447408`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_open_account)) }
    internal val `lambda$1521106704`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_hard_restart)) }
    /**
     * Takes no receiver, so it fits icon slots that are not inside a row.
     */
    internal val `lambda$-1280914646`: @Composable () -> Unit = {
        Text(text = "⋮", style = MaterialTheme.typography.titleLarge)
    }
}
