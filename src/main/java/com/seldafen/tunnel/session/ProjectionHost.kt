package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.qlink.QLinkTruth

/**
 * The commit gate's view of the platform: what it reads to decide HOLD versus OPEN and what it
 * raises once decided.
 */
interface ProjectionHost {
    /** The carrier's current projection-gate truth. */
    val qlinkTruth: QLinkTruth?

    /** Open the platform lock for the current choice. */
    fun startDone()

    /** Raise the won't-start projection for a refused fault. */
    fun startRefused(code: ReasonCode)

    /** Raise the idle projection for [snap]. */
    fun idled(snap: Snap)

    /** Commit the current choice. */
    fun commitChoice()

    /** Drop the current choice. */
    fun abandonChoice()

    /** What this gate just decided. */
    val posture: Posture
}
