package com.seldafen.app.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/** Content of the data-use privacy link text button. */
internal val privacyLinkLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_data_use_privacy_link))
}

/** Content of the data-use accept button. */
internal val acceptLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_data_use_accept))
}
