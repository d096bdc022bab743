package com.seldafen.app.settings

import android.content.Context
import android.provider.Settings
import com.seldafen.tunnel.service.TunnelRuntime

/**
 * Reads this app's current "always-on VPN + block all other connections" (lockdown) status.
 *
 * Preference order:
 *  1. [TunnelRuntime.isAlwaysOn] / [TunnelRuntime.isLockdownEnabled] — used whenever
 *     [TunnelRuntime.isAlwaysOn] holds a value.
 *  2. [Settings.Secure] — a fallback read when [TunnelRuntime] has no value.
 *
 * Values that cannot be read are reported as `null` ("unknown") rather than guessed.
 */
object LockdownDetector {
    // `Settings.Secure` keys for the always-on VPN app and its lockdown flag.
    private const val KEY_LOCKDOWN = "always_on_vpn_lockdown"
    private const val KEY_ALWAYS_ON_APP = "always_on_vpn_app"

    /**
     * Reads the current status. [LockdownStatus.alwaysOnApp] and [LockdownStatus.lockdownEnabled]
     * are `null` when a probe found no value or failed.
     */
    fun read(context: Context): LockdownStatus {
        // Preferred path: the values mirrored in TunnelRuntime.
        TunnelRuntime.isAlwaysOn.value?.let { alwaysOn ->
            val lockdown = TunnelRuntime.isLockdownEnabled.value
            // TunnelRuntime only says whether this app is always-on, so the package is our own or
            // null; lockdown may still be null here.
            return LockdownStatus(
                alwaysOnApp = if (alwaysOn) context.packageName else null,
                lockdownEnabled = lockdown,
            )
        }
        // Fallback: read the secure settings directly.
        val resolver = context.contentResolver
        // Blank or absent values and any exception from the read all become null, meaning no known
        // app.
        val alwaysOnApp = runCatching {
            Settings.Secure.getString(resolver, KEY_ALWAYS_ON_APP)
        }.getOrNull()?.takeIf { it.isNotBlank() }
        // The default-less getInt throws for an absent setting, which is reported as unknown.
        val lockdownEnabled = runCatching {
            // Any nonzero value counts as enabled: 1 gives true, 0 gives false.
            Settings.Secure.getInt(resolver, KEY_LOCKDOWN)
        }.getOrNull()?.let { it != 0 }
        return LockdownStatus(alwaysOnApp, lockdownEnabled)
    }
}
