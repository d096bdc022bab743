/*
 * Gives each device kind a fixed emoji string for display on the mesh surface. TABLET reuses the
 * phone glyph, so the two look the same on screen.
 */
package com.seldafen.app.mesh

/**
 * Maps a [DeviceKind] to its unicode mesh-surface glyph.
 */
val DeviceKind.glyph: String
    get() = when (this) {
        DeviceKind.COMPUTER -> DESKTOP_COMPUTER
        DeviceKind.PHONE -> MOBILE_PHONE
        DeviceKind.TABLET -> MOBILE_PHONE
        DeviceKind.ROUTER -> SATELLITE_ANTENNA
        DeviceKind.TV -> TELEVISION
    }

private const val DESKTOP_COMPUTER = "\uD83D\uDDA5\uFE0F"
private const val MOBILE_PHONE = "📱"
private const val SATELLITE_ANTENNA = "📡"
private const val TELEVISION = "📺"
