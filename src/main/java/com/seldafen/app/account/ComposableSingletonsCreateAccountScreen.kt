/*
 * Holds fixed button labels as shared composable lambdas, each drawing one Text from a string
 * resource; the RowScope receiver fits content slots such as those of Material 3 buttons.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal val createAccountLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_identity_createAccount),
    )
}

internal val saveToPasswordManagerLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_create_saveToPasswordManager),
    )
}

/**
 * Uses the same account_done string as deleteAccountDoneLabel, so editing that resource changes
 * both labels.
 */
internal val createAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_done),
    )
}

internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_tryAgain),
    )
}
