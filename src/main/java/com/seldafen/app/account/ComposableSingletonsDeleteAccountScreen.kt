/*
 * Defines shared labels for the delete-account steps, each resolving its string resource when
 * composed, so the text follows the current locale.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_continue),
    )
}

/**
 * Shows the same string as deleteAccountActionLabel but in the default text color.
 */
internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_deleteAccount),
    )
}

internal val deleteAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_done),
    )
}
