package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ReasonCode

/**
 * Bundles the switch-outcome inputs: the live snapshot, the selected
 * location id, and the menu's latest refusal code.
 */
internal suspend fun switchInputs(
    snapshot: AppSnapshot,
    selectedId: String,
    refusal: ReasonCode?,
): Triple<AppSnapshot, String, ReasonCode?> = Triple(snapshot, selectedId, refusal)
