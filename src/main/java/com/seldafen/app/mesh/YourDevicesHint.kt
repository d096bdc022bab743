package com.seldafen.app.mesh

/**
 * Hint for the case where neither [MeshUiState.myExits] nor
 * [MeshUiState.sharedExits] has rows.
 */
enum class YourDevicesHint { OFF, FINDING, NONE_YET;
    companion object {
        /**
         * Resolves the hint for [state]. Returns null when there are exits to
         * show, or when nothing is [offered] and the mesh is off.
         */
        fun of(offered: Boolean, state: MeshUiState): YourDevicesHint? {
            // Not offered and mesh off means no hint, even when exits are listed.
            if (!offered && !state.isOn) return null
            if (state.myExits.isNotEmpty() || state.sharedExits.isNotEmpty()) {
                return null
            }
            // Off is checked before sync state, so SYNCING never shows FINDING while off.
            if (!state.isOn) return OFF
            if (state.syncState == SyncState.SYNCING) return FINDING
            return NONE_YET
        }
    }
}
