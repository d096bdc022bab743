/*
 * Holds the split-tunnel screen's state as one immutable value, with the empty-include hint
 * derived from it.
 */
package com.seldafen.app.splittunnel

import com.seldafen.core.wire.SplitTunnelMode

data class SplitTunnelUiState(
    val routeAllApps: Boolean,
    val mode: SplitTunnelMode,
    val selectedApps: Set<String>,
    val visibleApps: List<InstalledApp>,
    val showSystemApps: Boolean,
    val isLoadingApps: Boolean,
    val saveError: String?,
) {
    /**
     * Recomputed on each read, so every copy stays consistent; routeAllApps true or a non-INCLUDE
     * mode hides it even with no selection.
     */
    val showsIncludeEmptyHint: Boolean
        get() = !routeAllApps && mode == SplitTunnelMode.INCLUDE && selectedApps.isEmpty()

    companion object {
        // Initial state: isLoadingApps is true with no rows, and these defaults already make
        // showsIncludeEmptyHint true.
        val EMPTY = SplitTunnelUiState(
            routeAllApps = false,
            mode = SplitTunnelMode.INCLUDE,
            selectedApps = emptySet(),
            visibleApps = emptyList(),
            showSystemApps = false,
            isLoadingApps = true,
            saveError = null,
        )
    }
}
