package com.seldafen.app.mesh

import com.seldafen.tunnel.mesh.MeshSnapshot

/**
 * Names a freshly admitted device itself.
 *
 * The first time the device's own snapshot entry still reads the default
 * [ADMITTED_AS] label, [send] is called once with [name]; after that it
 * stays latched.
 */
internal class SelfNaming(
    private val name: () -> String,
    private val send: (String) -> Unit,
) {
    private var named = false

    fun see(snapshot: MeshSnapshot?) {
        if (named) return
        // A missing snapshot or self entry leaves the latch open for a later snapshot.
        val own = snapshot?.self?.name ?: return
        if (own == ADMITTED_AS) {
            // Latched before sending, so a failing or re-entrant send never triggers a second
            // rename.
            named = true
            send(name())
        }
    }

    private companion object {
        /** Default label of a newly admitted device. */
        const val ADMITTED_AS = "New device"
    }
}
