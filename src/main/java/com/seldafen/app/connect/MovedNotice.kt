package com.seldafen.app.connect

import com.seldafen.app.shell.SelectedLocation

/**
 * The transient notice that the tunnel moved off [fromCity]. [fixTarget] is the location a tap
 * goes back to (null when there is none); [switched] is true when the smart pick moved on its own.
 */
data class MovedNotice(
    val fromCity: String,
    val fixTarget: SelectedLocation?,
    val switched: Boolean,
)
