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
    internal val aboutBackupRouteLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.backup_info_title)) }
    internal val chooseAnotherLocationLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    /**
     * Same label as the one above, but a separate instance.
     */
    internal val chooseAnotherLocationLabelAgain: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_action_choose_another_location))
    }
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.connect_action_try_again)) }
    internal val upgradeLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.reason_action_upgrade)) }
    internal val dismissWarningLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.backup_warning_dismiss)) }
}
