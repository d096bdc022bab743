package com.seldafen.app.shell

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable

/** A bottom-nav tab: its root route plus the resources it renders. */
internal data class Tab(
    val route: String,
    @param:StringRes val label: Int,
    val testTag: String,
    val icon: @Composable () -> Unit,
)
