/*
 * Bundles an optional overlay composable with the action-wrapping request function.
 */
package com.seldafen.app.connect

import androidx.compose.runtime.Composable

class ConnectGateHandle(val overlay: (@Composable () -> Unit)?, val request: (() -> Unit) -> Unit)
