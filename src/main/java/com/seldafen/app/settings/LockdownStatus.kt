package com.seldafen.app.settings

/**
 * This app's current "always-on VPN + block all other connections" (lockdown) status, read from
 * [LockdownDetector].
 *
 * [alwaysOnApp] is the package currently set as the system's always-on VPN app, or null if none
 * is known. A `null` [lockdownEnabled] means the lockdown state could not be read, which is kept
 * distinct from a [Boolean] `false` ("confirmed off").
 */
data class LockdownStatus(
    val alwaysOnApp: String?,
    val lockdownEnabled: Boolean?,
) {
    /**
     * True iff lockdown mode is confirmed ON for *this* app specifically — i.e. our own package is
     * the system's always-on VPN app *and* block-all-other-connections is on.
     */
    fun isThisAppLockedDown(ownPackage: String): Boolean =
        alwaysOnApp == ownPackage && lockdownEnabled == true
}
