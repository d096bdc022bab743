/*
 * Two mesh status shades: routed through a named exit, or devices-only.
 */
package com.seldafen.tunnel.service

internal sealed interface MeshShade {
    data class ViaExit(val exit: String) : MeshShade

    data object DevicesOnly : MeshShade
}
