/*
 * Keeps at most one watcher: ensure starts it only when absent, and stop releases and clears it,
 * both under one lock.
 */
package com.seldafen.tunnel.service

internal class MeshOnlyWatch<T>(private val start: () -> T, private val stop: (T) -> Unit) {
    private var watcher: T? = null

    @Synchronized fun ensure() {
        if (watcher == null) watcher = start()
    }

    @Synchronized fun stop() {
        watcher?.let { stop(it) }
        watcher = null
    }
}
