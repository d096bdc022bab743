package com.seldafen.app.connect

import kotlinx.coroutines.delay

internal suspend fun ConnectViewModel.resetRepairButton(now: Long, last: Long) {
    // If now is 5 after last, this waits 15,000 ms; at 20 or more, it does not wait.
    delay((20 - (now - last)) * 1_000)
    // Only reset if still in ALREADY_TRYING state
    if (repairButtonState.value == RepairButtonState.ALREADY_TRYING) {
        repairButtonState.value = RepairButtonState.READY
    }
}
