package com.seldafen.tunnel.net

/**
 * Decides whether a reported link calls for a rebind, and keeps the baseline (network and name)
 * that freshness and name changes are judged against.
 */
class LinkGate {

    /** The last link name this gate persisted. */
    var name: String = ""
        private set

    /** Whether the underlay was lost since the last baseline was stored. */
    private var wasUnsatisfied = false

    /** The network this gate last persisted; freshness is judged against it. */
    private var baselined: Any? = null

    /** Marks that the underlay was lost. */
    fun underlayLost() {
        wasUnsatisfied = true
    }

    /**
     * Stores the new baseline when the report is a fresh or settled underlay, and returns whether
     * the link must be rebound, judged against the previously stored name.
     */
    fun report(
        network: Any?,
        name: String,
        underlay: Boolean,
        concurrentlyKnown: Boolean,
        settled: Boolean,
        lateArrival: Boolean = false
    ): Boolean {
        val previous = this.name
        // Read before the update below clears it, so this report still sees a loss that came
        // earlier.
        val wasUnsatisfied = this.wasUnsatisfied

        val fresh = underlay && PathWatcher.freshNetwork(network, baselined)
        // A fresh network is a new link only when it is known concurrently and did not arrive
        // late.
        val newLink = fresh && concurrentlyKnown && !lateArrival

        // Non-underlay reports, and underlay ones that are neither fresh nor settled, leave the
        // baseline untouched.
        if (underlay && (fresh || settled)) {
            this.name = name
            this.wasUnsatisfied = false
            baselined = network
        }

        // An empty previous name means no baseline yet, so the first accepted report never asks
        // for a rebind.
        return previous.isNotEmpty() &&
            PathWatcher.shouldRebind(previous, name, wasUnsatisfied, underlay, settled, newLink)
    }
}
