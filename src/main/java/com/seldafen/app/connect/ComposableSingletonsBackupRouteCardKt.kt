package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Button labels reused by BackupRouteCard.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
internal object ComposableSingletonsBackupRouteCardKt {
    /**
     * Each label is built once here and shared, so callers get the same instance on every
     * composition. tracked = false fits because the text reads only a string resource.
     */
    internal val `lambda$-134031547` = composableLambdaInstance(
        key = -134031547,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.backup_info_title)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The cast must match the RowScope receiver of the button slot it fills.
     */
    internal val `lambda$948331120` = composableLambdaInstance(
        key = 948331120,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.connect_action_choose_another_location))
        },
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Same label as the one above, but a separate instance whose key must stay distinct from every
     * other key in this object.
     */
    internal val `lambda$-1997611849` = composableLambdaInstance(
        key = -1997611849,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.connect_action_choose_another_location))
        },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$2096284473` = composableLambdaInstance(
        key = 2096284473,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.connect_action_try_again)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-289466208` = composableLambdaInstance(
        key = -289466208,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.reason_action_upgrade)) },
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1896276773` = composableLambdaInstance(
        key = -1896276773,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(R.string.backup_warning_dismiss)) },
    ) as Function3<RowScope, Composer, Int, Unit>
}
