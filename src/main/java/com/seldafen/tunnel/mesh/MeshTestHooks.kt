/*
 * One global, replaceable slot of values: config, mesh id, transports, plus an optional core
 * factory, selection, issuer key and issue function.
 */
package com.seldafen.tunnel.mesh

/**
 * Test-only overrides for the mesh session.
 */
object MeshTestHooks {
    class Overrides(
        val configJson: String?,
        val meshIdHex: String?,
        val transports: MeshTransports,
        val core: (() -> MeshCore?)? = null,
        val selection: String? = null,
        val issuerPkB64: String? = null,
        val issue: (suspend (MeshKeys) -> ByteArray?)? = null,
    )

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads.
     */
    @Volatile
    var overrides: Overrides? = null
}
