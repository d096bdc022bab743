package com.seldafen.tunnel.session

import com.seldafen.core.log.EventKind
import com.seldafen.core.state.Truth
import com.seldafen.core.wire.ReasonCode

// ── SessionSink ──────────────────────────────────────────────────────

// Receives the events of a protocol session.
interface SessionSink {
    // A new session snapshot, with the current screen truth if any.
    fun snap(snap: Snap, screen: Truth?)

    // A notice code to emit at the next flush.
    fun notify(code: ReasonCode)

    // Emits the code passed to notify, if any.
    fun flush()

    // Allowance state: `cut` when the allowance is spent, otherwise the
    // `pressure` level.
    fun allowance(pressure: String?, cut: ReasonCode?)

    // An event for the ring log.
    fun ring(kind: EventKind, values: Map<String, String>)

    // A network verdict: the raw and latched reasons and their details.
    fun verdict(raw: ReasonCode, latched: ReasonCode, layer: String, confidence: String, notes: List<Int>)

    // A tunnel was installed for `location`; `swap` marks a switch.
    fun installed(location: String, swap: Boolean)

    // A switch was refused; a non-null code abandons the pending choice.
    fun switchRefused(code: ReasonCode?)

    // The start was refused with `code`.
    fun startRefused(code: ReasonCode)
}
