package com.seldafen.tunnel.service

/**
 * Installs a session's tunnel device in place of the running one.
 */
internal object SessionSwap {
    /**
     * Establishes the interface, stops the old tunnel ([stopOld], when swapping), starts the
     * new tunnel on the descriptor, then closes the descriptor, which the started tunnel holds
     * on its own. A failure after establish raises the kill-switch block ([block], under HOLD)
     * before it is rethrown; the descriptor is closed on every path past establish.
     */
    fun install(
        establish: () -> Int,
        stopOld: (() -> Unit)?,
        start: (Int) -> Unit,
        block: (() -> Unit)?,
        close: (Int) -> Unit,
    ) {
        val fd = establish()
        try {
            stopOld?.invoke()
            start(fd)
        } catch (e: Exception) {
            block?.invoke()
            throw e
        } finally {
            close(fd)
        }
    }
}
