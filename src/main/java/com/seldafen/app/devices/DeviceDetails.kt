package com.seldafen.app.devices

import com.seldafen.core.state.TunnelHostStatus

/** One of a connected row's value states. */
sealed interface DetailRowValue {
    /** Connected but unknown/unavailable. */
    data object None : DetailRowValue

    /** Connected with a host-supplied value. */
    data class Present(val value: String) : DetailRowValue
}

/**
 * Pure, platform-free presenters for the Devices VPN-details section.
 * The connection rows are driven by the connection phase only.
 */
object DeviceDetails {

    /**
     * switchPending is checked first, so a pending switch shows as TRANSITIONAL even while
     * CONNECTED; any status not named here counts as DISCONNECTED.
     */
    fun connectionPhase(status: TunnelHostStatus, switchPending: Boolean): ConnectionPhase = when {
        switchPending -> ConnectionPhase.TRANSITIONAL
        status == TunnelHostStatus.CONNECTED -> ConnectionPhase.CONNECTED
        status == TunnelHostStatus.CONNECTING ||
            status == TunnelHostStatus.REASSERTING ||
            status == TunnelHostStatus.DISCONNECTING -> ConnectionPhase.TRANSITIONAL
        else -> ConnectionPhase.DISCONNECTED
    }

    fun connectionRows(
        phase: ConnectionPhase,
        tunnelV4: String?,
        tunnelV6: String?,
        sessionKey: String?,
    ): ConnectionRowsState = when (phase) {
        ConnectionPhase.DISCONNECTED -> ConnectionRowsState.NotConnected
        ConnectionPhase.TRANSITIONAL -> ConnectionRowsState.Updating
        // Rows exist only when connected; a missing host value becomes None, so the row still
        // shows rather than disappearing.
        ConnectionPhase.CONNECTED -> ConnectionRowsState.Rows(
            tunnelV4 = tunnelV4?.let { DetailRowValue.Present(stripCidr(it)) } ?: DetailRowValue.None,
            tunnelV6 = tunnelV6?.let { DetailRowValue.Present(stripCidr(it)) } ?: DetailRowValue.None,
            sessionKey = sessionKey?.let { DetailRowValue.Present(it) } ?: DetailRowValue.None,
        )
    }

    fun stripCidr(address: String): String = address.substringBefore('/')

    /**
     * 64 lowercase hex digits, so it passes groupHex.
     */
    const val DEMO_DEVICE_ID = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    const val DEMO_SESSION_KEY = "AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI="

    /** The Full-Device-ID copy format: 8 groups of 8 lowercase hex digits, space separated. */
    fun groupHex(hex: String): String? {
        // Uppercase hex, or any length other than 64, returns null; a valid id splits into 8
        // groups of 8.
        if (hex.length != 64 || !hex.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return hex.chunked(8).joinToString(" ")
    }

    /** The last four characters of [value]. */
    fun endingIn(value: String): String = value.takeLast(4)
}
