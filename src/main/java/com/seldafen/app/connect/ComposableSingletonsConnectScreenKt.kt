package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription

import com.seldafen.app.R

// Button labels and icons reused by ConnectScreen.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
internal object ComposableSingletonsConnectScreenKt {
    /**
     * Unlike the button labels, this slot takes no RowScope receiver, so the cast is to Function2.
     */
    internal val `lambda$613152474` = composableLambdaInstance(
        key = 613152474,
        tracked = false,
        block = @Composable {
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
        },
    ) as Function2<Composer, Int, Unit>
    internal val `lambda$-885204454` = composableLambdaInstance(
        key = -885204454,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.reason_action_upgrade)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-837404989` = composableLambdaInstance(
        key = -837404989,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.reason_action_plan)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$209230307` = composableLambdaInstance(
        key = 209230307,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.connect_open_account)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-922627505` = composableLambdaInstance(
        key = -922627505,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.connect_report_use_smart)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$124007791` = composableLambdaInstance(
        key = 124007791,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.connect_action_choose_another_location))
        },
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Same label as the instance above, kept as its own instance with its own key; keys here must
     * not repeat.
     */
    internal val `lambda$-491439609` = composableLambdaInstance(
        key = -491439609,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.connect_action_choose_another_location))
        },
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Repeats the label of the earlier account button under a different key.
     */
    internal val `lambda$1209447408` = composableLambdaInstance(
        key = 1209447408,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.connect_open_account)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1521106704` = composableLambdaInstance(
        key = 1521106704,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.connect_hard_restart)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Takes no receiver, so it fits icon slots that are not inside a row, hence the Function2
     * cast.
     */
    internal val `lambda$-1280914646` = composableLambdaInstance(
        key = -1280914646,
        tracked = false,
        block = @Composable {
            Text(text = "⋮", style = MaterialTheme.typography.titleLarge)
        },
    ) as Function2<Composer, Int, Unit>
}
