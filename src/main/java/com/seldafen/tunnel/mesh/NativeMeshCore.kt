/*
 * Adapts the native mesh handle to the MeshCore interface, forwarding each call unchanged except
 * for the readiness callback and the tunnel cast. create returns null if native construction
 * throws.
 */
package com.seldafen.tunnel.mesh

import com.seldafen.jni.FvpnMesh
import com.seldafen.jni.FvpnTunnel

class NativeMeshCore(private val mesh: FvpnMesh) : MeshCore {
    override fun setReady(cb: (() -> Unit)?) {
        // A null callback stays null; otherwise it is wrapped in a fresh lambda.
        mesh.setReady(cb?.let { callback -> { callback() } })
    }

    override fun attach(tunnel: Any?) {
        // Throws ClassCastException unless tunnel is an FvpnTunnel or null.
        mesh.attach(tunnel as FvpnTunnel?)
    }

    override fun handle(inputJson: String, nowMs: Long): Boolean = mesh.handle(inputJson, nowMs)

    override fun poll(): String? = mesh.poll()

    override fun nextWake(): Long? = mesh.nextWake()

    override fun close() = mesh.close()

    override fun lendMeet(): Boolean = mesh.lendMeet()

    companion object {
        fun create(configJson: String, nowMs: Long): NativeMeshCore? =
            runCatching { NativeMeshCore(FvpnMesh.create(configJson, nowMs)) }.getOrNull()
    }
}
