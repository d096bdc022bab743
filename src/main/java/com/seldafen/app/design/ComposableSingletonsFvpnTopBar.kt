/*
 * Holds composable lambdas created once when the object initializes, so every use of these slot
 * defaults shares the same lambda instances.
 */
package com.seldafen.app.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Shared composable lambdas used as slot defaults by [FvpnTopBar].
 */
object ComposableSingletonsFvpnTopBar {
    /**
     * The description is read through stringResource during composition, so it follows the current
     * locale.
     */
    val navigateUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.shell_navigate_up),
        )
    }

    /**
     * Adds nothing to the row.
     */
    val emptyActions: @Composable RowScope.() -> Unit = { }
}
