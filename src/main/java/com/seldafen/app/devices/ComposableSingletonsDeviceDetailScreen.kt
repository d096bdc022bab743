/*
 * Keeps the device detail screen's fixed button and field labels as composable lambdas created
 * once in an object, so callers reuse the same instances. Each one only shows a string resource,
 * resolved when it is composed.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/** Button contents and labels shared by the device detail screen. */
internal object ComposableSingletonsDeviceDetailScreen {

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these values fit
     * there directly.
     */
    val removeCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_detail_remove_cancel))
    }

    val removeConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_detail_remove_confirm))
    }

    val removeStartText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_detail_remove_start))
    }

    val removeWithNumberText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_detail_remove_withNumber))
    }

    /**
     * No receiver here, matching the plain composable type of a text field label slot.
     */
    val accountNumberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.account_numberFieldLabel))
    }

    val renameSaveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_rename_save))
    }

    val renameStartText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_rename_start))
    }

    val addressesCheckAgainText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_addresses_checkAgain))
    }
}
