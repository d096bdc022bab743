package com.seldafen.app.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide capability flags for the mesh surface.
 *
 * The two flags are:
 *
 * - [sharingEnabled]: the global sharing gate.
 * - [exitCapableAndroid]: whether an Android install is treated as
 *   exit-capable; [exitCapable] projects it for each [MeshExitPlatform].
 *
 * Both flags default to `true` and can be replaced through [update].
 */
object MeshCapabilities {

    private val _sharingEnabled = MutableStateFlow(true)
    /**
     * Read-only view; writes go only through update, so both flags change together.
     */
    val sharingEnabled: StateFlow<Boolean> = _sharingEnabled

    // Default exit-capable stays TRUE.
    private val _exitCapableAndroid = MutableStateFlow(true)
    val exitCapableAndroid: StateFlow<Boolean> = _exitCapableAndroid

    /**
     * Exit-capability predicate for the given platform; every
     * [MeshExitPlatform] reads the single [exitCapableAndroid] flag.
     */
    fun exitCapable(platform: MeshExitPlatform): Boolean = when (platform) {
        // Both platforms read the same flag, so setting it false also disables TV.
        MeshExitPlatform.ANDROID_PHONE_TABLET -> _exitCapableAndroid.value
        MeshExitPlatform.ANDROID_TV -> _exitCapableAndroid.value
    }

    // Replaces both flags.
    fun update(sharingEnabled: Boolean, exitCapableAndroid: Boolean) {
        // Two separate writes: a collector can briefly see the new sharing value alongside the old
        // exit value.
        _sharingEnabled.value = sharingEnabled
        _exitCapableAndroid.value = exitCapableAndroid
    }
}
