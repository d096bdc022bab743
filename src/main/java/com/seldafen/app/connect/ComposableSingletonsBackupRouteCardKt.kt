package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Button labels reused by BackupRouteCard.
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsBackupRouteCardKt {
    /**
     * Each label is built once here and shared, so callers get the same instance on every
     * composition.
     */
    internal val `lambda$-134031547`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.backup_info_title)) }
    internal val `lambda$948331120`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Same label as the one above, but a separate instance.
     */
    internal val `lambda$-1997611849`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    internal val `lambda$2096284473`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_action_try_again)) }
    internal val `lambda$-289466208`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_upgrade)) }
    internal val `lambda$-1896276773`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.backup_warning_dismiss)) }
}
