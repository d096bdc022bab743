package com.seldafen.tunnel.mesh

/** The single owner thread the mesh core runs on. */
interface OwnerLoop {
    fun arm(atUnixMs: Long?, work: () -> Unit)

    /**
     * Lets callers check they are on the single owner thread.
     */
    fun isOwnerThread(): Boolean

    fun post(work: () -> Unit)

    fun quit()

    fun runAndWait(timeoutMs: Long, work: () -> Unit): Boolean
}
