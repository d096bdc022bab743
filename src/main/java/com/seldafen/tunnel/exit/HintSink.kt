package com.seldafen.tunnel.exit

/** The narrow sink [HintFollower] drives; [PerformanceHints] adapts the
 *  platform session to it. */
interface HintSink {
    /**
     * busyNs is the thread's CPU time over the last window, at least 1.
     */
    fun report(busyNs: Long)
    fun close()
}
