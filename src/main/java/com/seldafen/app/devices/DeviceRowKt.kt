@file:JvmName("DeviceRowKt")

package com.seldafen.app.devices

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.app.registry.AppRegistry

// The platform label and router test are delegated to the shared [AppRegistry]; the label renders from an Android string
// resource via the `com.seldafen.app.l10n` bridge.

/** The platform ids the app knows. */
val KNOWN_PLATFORMS: List<String> = listOf("ios", "ipados", "macos", "tvos", "android", "androidtv", "windows", "linux", "routeros", "openwrt", "keenetic")

/**
 * A user-facing platform label for the broad kind the shared [AppRegistry] catalogue gives the platform, rendered from a string
 * resource. Any other kind falls back to the generic unknown-platform label.
 */
fun platformLabel(platform: String): String = when (AppRegistry.platformKind(platform).kind) {
    "android" -> L10n.str(R.string.devices_platform_android)
    "androidtv" -> L10n.str(R.string.devices_platform_androidTv)
    "ios" -> L10n.str(R.string.devices_platform_ios)
    "tvos" -> L10n.str(R.string.devices_platform_tvos)
    "macos" -> L10n.str(R.string.devices_platform_macos)
    "windows" -> L10n.str(R.string.devices_platform_windows)
    "linux" -> L10n.str(R.string.devices_platform_linux)
    "router" -> L10n.str(R.string.devices_platform_router)
    else -> L10n.str(R.string.devices_platform_unknown)
}

/** Whether the [AppRegistry] catalogue marks this platform as a router. */
fun isRouterPlatform(platform: String): Boolean = AppRegistry.platformKind(platform).router

/**
 * The remote exit status of a device record: no command when no location was requested, pending until the device confirms,
 * then refused (with the applied code) or applied.
 */
fun remoteExitStatus(desiredLocation: String?, confirmed: Boolean, appliedCode: String?): RemoteExitStatus = when {
    // Checked first: a null desiredLocation yields NoCommand whatever confirmed and appliedCode
    // hold, so the later branches can assume a location was requested.
    desiredLocation == null -> RemoteExitStatus.NoCommand
    // Once confirmed, a non-null appliedCode means the device refused and a null one means it
    // applied. For example, ("x", true, null) gives Applied, ("x", true, "c") gives Refused("c"),
    // and ("x", false, "c") gives Pending.
    confirmed -> if (appliedCode != null) RemoteExitStatus.Refused(appliedCode) else RemoteExitStatus.Applied
    else -> RemoteExitStatus.Pending
}
