package com.seldafen.tunnel.exit

import timber.log.Timber

private const val TAG = "NE"

/**
 * The Android half of the exit: serves while an engine is attached, the
 * exit toggle is on and the network is servable.
 *
 * Every change routes through [reconcile] under one lock; intent is
 * latched by the setters regardless of the serving state.
 */
internal class ExitServing(
    private val hints: ExitHints,
    isTv: Boolean,
) {
    private var engine: ExitEngine? = null
    private var exitOn = false
    private var own: Set<String> = emptySet()
    private var network: ExitNetwork? = null
    /** Client rate cap in bytes/s, passed to the engine on each admit. */
    @Volatile var rateLimitBps: Long = ExitRateLimit.defaultBps(isTv)
    @Volatile var serving = false; private set
    private var hint: ExitHintSession? = null
    /** Latest meet-hosts JSON; re-applied on every engine start, pushed
     *  live while serving. */
    private var meetHostsJson: String? = null
    /** Whether a performance hint session is open. */
    val hinted: Boolean get() = hint != null

    @Synchronized
    fun attach(next: ExitEngine?) {
        // Re-attaching the same engine is a no-op and does not restart serving.
        if (next === engine) return
        halt() // stop the old engine before swapping it
        engine = next
        reconcile()
    }

    @Synchronized
    fun self(on: Boolean, ownAddrs: Set<String>) {
        exitOn = on
        own = ownAddrs
        reconcile()
    }

    @Synchronized
    fun network(next: ExitNetwork?) {
        // Captured before reconcile, which may halt and clear serving.
        val changed = next != network && serving
        network = next
        reconcile()
        // Re-push the hosts after a network change while still serving.
        if (changed && serving) meetHostsJson?.let { engine?.meetHosts(it) }
    }

    /** When serving, the hosts reach the engine live; otherwise they wait
     *  for the next start. */
    @Synchronized
    fun meetHosts(json: String) {
        // Identical JSON is neither stored again nor re-pushed.
        if (json == meetHostsJson) return
        meetHostsJson = json
        if (serving) engine?.meetHosts(json)
    }

    private fun reconcile() {
        val e = engine
        val net = network
        // Any missing precondition halts. Halting is harmless when already not serving.
        if (e == null || !exitOn || net == null || !net.servable) {
            if (serving) Timber.tag(TAG).i("exit: serving off")
            halt()
            return
        }
        if (!serving) {
            // Start failure leaves serving false: the next reconcile retries.
            if (!e.start()) return
            serving = true
            // Opened only after a successful start, so the tid lookup targets a running engine.
            hint = hints.open { e.threadId() }
            // Hosts received before start are applied now.
            meetHostsJson?.let { e.meetHosts(it) }
            Timber.tag(TAG).i("exit: serving on hint=%b", hint != null)
        }
        // Re-applies the full policy on every reconcile.
        e.admit(own, net.lan, net.globalV6, rateLimitBps)
    }

    private fun halt() {
        // The hint closes before the engine stops, so it stops following the thread first.
        hint?.close()
        hint = null
        // Only an engine that was started gets stopped.
        if (serving) engine?.stop()
        serving = false
    }
}
