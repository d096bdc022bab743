package com.seldafen.tunnel.session

import com.seldafen.core.log.EventKind
import com.seldafen.core.state.Truth
import com.seldafen.core.wire.ReasonCode

/**
 * Everything that may enter the session mailbox.
 */
internal sealed interface SessionMessage {
    /** A snapshot plus the screen to show. */
    data class SnapMsg(val snap: Snap, val screen: Truth?) : SessionMessage

    /** A connect verdict. */
    data class Verdict(
        val raw: ReasonCode,
        val latched: ReasonCode,
        val layer: String,
        val confidence: String,
        val notes: List<Int>,
    ) : SessionMessage

    /** A start that was refused, with its reason code. */
    data class StartRefused(val code: ReasonCode) : SessionMessage

    /** The allowance pressure and cut. */
    data class Allowance(val pressure: String?, val cut: ReasonCode?) : SessionMessage

    /** A ring entry to commit. */
    data class Ring(val kind: EventKind, val values: Map<String, String>) : SessionMessage

    /** One effect the owner performs. */
    data class Fx(val effect: SessionEffect) : SessionMessage

    /** Discard the stored record. */
    data object DiscardRecord : SessionMessage
}
