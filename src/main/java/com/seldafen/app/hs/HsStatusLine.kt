package com.seldafen.app.hs

import com.seldafen.app.shell.AppSnapshot
import kotlinx.coroutines.flow.StateFlow

/**
 * Status-line entry point driven by the app snapshot.
 */
object HsStatusLine {
    /** Currently a no-op; the snapshot is not observed. */
    fun start(snapshot: StateFlow<AppSnapshot>) = Unit
}
