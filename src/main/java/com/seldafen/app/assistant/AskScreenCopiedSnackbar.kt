/*
 * Shows a fixed copied message in the snackbar host; show suspends until dismissed.
 */
package com.seldafen.app.assistant

import androidx.compose.material3.SnackbarHostState

internal class AskScreenCopiedSnackbar(
    private val snackbar: SnackbarHostState,
    private val copiedText: String,
) {
    suspend fun show() {
        snackbar.showSnackbar(copiedText)
    }
}
