package com.seldafen.tunnel.exit

/** Seam over the JNI exit engine. */
interface ExitEngine {
    /** @return whether the engine started. */
    fun start(): Boolean
    /**
     * Reached only while serving; ExitServing halts an old engine before swapping it.
     */
    fun stop()
    /** The serving thread's kernel tid, or 0 if unavailable. */
    fun threadId(): Int

    /** Applies the full admit policy: own addresses, LAN prefixes, global IPv6 and rate cap. */
    fun admit(own: Set<String>, lan: List<String>, globalV6: Boolean, rateLimitBps: Long)

    /** Swaps the meet-hosts set, given as JSON. */
    fun meetHosts(json: String)
}
