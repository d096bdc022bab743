/*
 * Supplies label lambdas for identity actions, each passable as a RowScope content slot and each
 * reading its string resource when composed.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal val identityDevicesLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_identity_devices),
    )
}

internal val addDeviceWithCodeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_addDeviceWithCode),
    )
}

internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_identity_signOut),
    )
}

internal val numberChangeRowLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.numberChange_row),
    )
}

/**
 * Reads the error color from the current MaterialTheme at composition, so it follows theme
 * changes, unlike deleteAccountLabel, which renders the same string in the default color.
 */
internal val deleteAccountActionLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_deleteAccount),
        color = MaterialTheme.colorScheme.error,
    )
}
