/*
 * Adapts FvpnTunnel.swapTun into an (Int) -> Unit, forwarding each descriptor unchanged.
 */
package com.seldafen.tunnel.session

import com.seldafen.jni.FvpnTunnel

private class AdoptMeshOnlySwapTun(private val receiver: FvpnTunnel) : (Int) -> Unit { override fun invoke(fd: Int) = receiver.swapTun(fd) }
