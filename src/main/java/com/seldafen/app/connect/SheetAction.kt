package com.seldafen.app.connect

/** A labelled menu row with a test tag and a click handler. */
internal data class SheetAction(
    val label: String,
    val testTag: String,
    val onClick: () -> Unit,
)
