package com.seldafen.app.tv

import androidx.compose.runtime.Composable

/**
 * One destination in the TV app's side rail.
 */
internal data class TvTab(
    val route: String,
    val labelRes: Int,
    val testTag: String,
    /** The tab's icon. */
    val icon: @Composable () -> Unit,
)
