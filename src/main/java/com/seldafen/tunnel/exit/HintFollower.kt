package com.seldafen.tunnel.exit

/**
 * Feeds adaptive work durations: follows the serving thread by
 * re-targeting on tid change, and turns each cumulative CPU sample into
 * the thread's busy ns for the window.
 */
internal class HintFollower(
    private val tid: () -> Int,
    private val create: (Int) -> HintSink?,
    private val cpu: (Int) -> Long?,
    sink: HintSink?,
    sinkTid: Int,
) {
    private var sink: HintSink? = sink
    private var sinkTid = sinkTid
    /**
     * Baseline taken at construction, so the first tick can already report a delta.
     */
    private var last: Long? = cpu(sinkTid)

    fun tick() = synchronized(this) {
        val t = tid()
        // A tid of 0 or below means no serving thread. The sink is dropped until one appears.
        if (t <= 0) {
            release()
            return@synchronized
        }
        // A new tid gets a fresh sink and baseline, so that window reports nothing.
        if (sink == null || t != sinkTid) {
            release()
            sink = create(t)
            sinkTid = t
            last = cpu(t)
            return@synchronized
        }
        // A failed read keeps the old baseline, so the next delta spans both windows.
        val now = cpu(t) ?: return@synchronized
        val busy = busyNs(last, now)
        last = now
        // A reporting failure only loses one window's sample.
        if (busy != null) runCatching { sink?.report(busy) }
    }

    @Synchronized
    fun release() {
        runCatching { sink?.close() }
        sink = null
        last = null
    }

    val held: Boolean
        get() = synchronized(this) { sink != null }
}
