package com.seldafen.app.mesh

import android.content.Context

/**
 * One-time consent for sharing this device's connection.
 *
 * The flag is stored per device in SharedPreferences.
 */
object MeshShareConsent {
    /**
     * Renaming the file or key would make consent already given read as false.
     */
    private const val PREFS = "fvpn_mesh_ui"
    private const val KEY = "share_consent_given"

    /**
     * A missing key reads as false, so consent stays required until give runs.
     */
    fun given(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun give(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, true).apply()
    }
}
