/*
 * Keeps one process-wide profile-conflict flag, false until marked, published read-only as a
 * StateFlow.
 */
package com.seldafen.tunnel.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnAdvisories {
    private val _profileConflict = MutableStateFlow(false)
    val profileConflict: StateFlow<Boolean> = _profileConflict.asStateFlow()

    /**
     * One-way: repeat calls change nothing, and no member resets it.
     */
    internal fun markProfileConflict() {
        _profileConflict.value = true
    }
}
