package com.seldafen.app.splittunnel

/**
 * Defaults describe an ordinary launchable non-system app.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    /** True for system apps. */
    val isSystem: Boolean = false,
    /** True when the package has a launcher activity. */
    val launchable: Boolean = true,
)
