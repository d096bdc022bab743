package com.seldafen.tunnel.service

/**
 * Holds mesh starts back while a session start is in flight: [deferMesh] during the start notes
 * the request instead, and [end] reports whether one was held, so the caller runs it then.
 */
internal class StartDeferral {
    private var active = false
    private var deferred = false

    /** A start begins. With a tunnel already up ([tunnelUp]) the mesh attaches to it, so nothing is held. */
    @Synchronized
    fun begin(tunnelUp: Boolean) {
        active = !tunnelUp
        deferred = false
    }

    /** True when the mesh start must wait for the running start; the request is kept for [end]. */
    @Synchronized
    fun deferMesh(): Boolean {
        if (active) deferred = true
        return active
    }

    /** The start is settled; true when a mesh start was held meanwhile. */
    @Synchronized
    fun end(): Boolean {
        val held = deferred
        active = false
        deferred = false
        return held
    }
}
