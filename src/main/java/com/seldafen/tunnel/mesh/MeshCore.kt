/*
 * Contract for a mesh engine: handle takes JSON input with a time, poll returns a string or null.
 */
package com.seldafen.tunnel.mesh

interface MeshCore {
    fun setReady(cb: (() -> Unit)?)

    fun attach(tunnel: Any?)

    fun nextWake(): Long?

    fun poll(): String?

    fun handle(inputJson: String, nowMs: Long): Boolean

    fun close()

    /** Defaults to false. */
    fun lendMeet(): Boolean = false
}
