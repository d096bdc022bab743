package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/**
 * Shared top-level lambda; stringResource resolves the text on each composition.
 */
val ipTitleContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_title))
}
