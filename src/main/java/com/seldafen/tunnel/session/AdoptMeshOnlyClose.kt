/*
 * Adapts a MeshOnlyTunnel's close into a no-argument function value.
 */
package com.seldafen.tunnel.session

import com.seldafen.tunnel.service.MeshOnlyTunnel

private class AdoptMeshOnlyClose(private val receiver: MeshOnlyTunnel) : () -> Unit { override fun invoke() = receiver.close() }
