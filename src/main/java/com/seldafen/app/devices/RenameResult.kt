package com.seldafen.app.devices

import com.seldafen.app.connect.ReasonCopy

/** Outcome of a rename attempt. */
sealed interface RenameResult {
    data object Done : RenameResult
    /**
     * The only outcome that carries data; Done carries none.
     */
    data class Refused(val entry: ReasonCopy.Entry) : RenameResult
}
