package com.seldafen.app.connect

import androidx.compose.runtime.Composable

/**
 * A data-use gate: an optional [overlay] to compose, and [request],
 * which is handed the action to proceed with.
 */
class DataUseGateHandle(
    val overlay: (@Composable () -> Unit)?,
    val request: (proceed: () -> Unit) -> Unit,
)
