package com.seldafen.tunnel.net

import com.seldafen.tunnel.identity.ConnectRungsResult
import com.seldafen.tunnel.identity.EngineReachState
import com.seldafen.tunnel.identity.Placement

/** Everything the core actor consumes from the net layer. */
sealed interface NetEvent {
    /** Frame payload bytes received on a call. */
    data class Frame(val callId: Long, val bytes: ByteArray) : NetEvent {
        /**
         * Data-class equality still compares the ByteArray by reference; this override only makes
         * the log text show the byte contents instead of the array's identity.
         */
        override fun toString(): String = "Frame(callId=$callId, bytes=${bytes.contentToString()})"
    }

    /** A command received its response. */
    data class Completed(val callId: Long, val response: NetResponse) : NetEvent

    /** A long-lived net interaction ended mid-stream with the given code. */
    data class StreamEnded(val callId: Long, val code: String) : NetEvent

    /** The door refused or failed the call. */
    data class Failed(val callId: Long, val code: String) : NetEvent

    /** A report submit resolved; a non-null `credential` means it is still pending. */
    data class ReportPending(val callId: Long, val credential: String?) : NetEvent {
        /**
         * Prints only whether a credential is present, so the credential itself (and the call id)
         * stays out of logs.
         */
        override fun toString(): String = "ReportPending(pending=${credential != null})"
    }

    /** A blinded observation set with its expiry. */
    data class ReportBlind(val blinded: List<String>, val expiresAt: Long) : NetEvent {
        /**
         * Logs only how many blinded values there are, never the values or the expiry.
         */
        override fun toString(): String = "ReportBlind(n=${blinded.size})"
    }

    /** A rung synthesis resolved. */
    data class Rungs(val result: ConnectRungsResult) : NetEvent

    /** A placement request answered (`req` = the correlation id). */
    data class PlacementAnswer(val req: Long, val placement: Placement) : NetEvent

    /** A catalog request answered. */
    data class Catalog(val callId: Long, val answer: CatalogAnswer) : NetEvent

    /** A resident interaction reported a reach state. */
    data class Report(val callId: Long, val state: String) : NetEvent

    /** Edges are due for processing. */
    data object EdgesDue : NetEvent

    /** The engine reach state transitioned. */
    internal data class Reach(val state: EngineReachState) : NetEvent
}
