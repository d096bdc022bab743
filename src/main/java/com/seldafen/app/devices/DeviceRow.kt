package com.seldafen.app.devices

/** A device-list row as the UI shows it. */
data class DeviceRow(
    val devicePkHash: String,
    val platform: String,
    val nickname: String?,
    val createdAt: Long,
    val lastSeenDay: Long?,
    val isThisDevice: Boolean,
    val honesty: DeviceHonesty,
    val exitStatus: RemoteExitStatus,
    val quota: List<DeviceQuotaWire>,
    val blocked: String?,
    val mesh: DeviceMeshWire? = null,
    val linkedAt: Long? = null,
) {
    /**
     * The name the row shows: the `nickname` when it is not blank, the platform label otherwise.
     */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: platformLabel(platform)
}
